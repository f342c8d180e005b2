/*
 * Lets the user edit their nickname and save it to the server. The field starts with the
 * "nickname" extra, and the delete button clears it. The top bar's right action rejects blank
 * input with a toast; otherwise it sends a modify request using the stored token and shows the
 * interlude dialog until a result or error arrives. On a handled result it updates the locally
 * stored user info, returns the new nickname as RESULT_OK and closes; on error the screen stays
 * open.
 */
package im.lepu.babamu.view.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.ModifyUserInfoReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_set_nickname.*

class SetNicknameActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_nickname)

        // A missing extra becomes "", so the setSelection below gets index 0 rather than failing.
        val nickname = intent.getStringExtra("nickname") ?: ""
        nickNameET.setText(nickname)
        // The same string's length is used, so the cursor lands at the end, e.g. "abc" puts it at
        // index 3.
        nickNameET.setSelection(nickname.length)
        delButton.setOnClickListener {
            nickNameET.setText("")
        }
        topBar.setOnRightClickCallback {
            // isNullOrBlank also rejects whitespace-only input such as "   ", so that never
            // reaches the server.
            if (nickNameET.text.isNullOrBlank()) {
                Toast.makeText(this, resources.getString(R.string.emptyNickName), Toast.LENGTH_SHORT).show()
            } else {
                // Without a stored user or token the click does nothing at all: there is no
                // request and no toast.
                val token = PreferenceUtil.userInfo?.token ?: return@setOnRightClickCallback
                ServiceManager.userService.modifyUserInfo(
                    ModifyUserInfoReq(token = token).apply {
                        this.nickname = nickNameET.text.toString()
                    }
                )
                    .bindThreadAndLifeCycle(this@SetNicknameActivity)
                    .doOnSubscribe { interlude.show(supportFragmentManager) }
                    .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing)
                                interlude.dismiss()
                        },
                        onNext = {
                            if (interlude.isShowing)
                                interlude.dismiss()

                            it.handleResult { _ ->
                                Toast.makeText(this@SetNicknameActivity, resources.getString(R.string.success), Toast.LENGTH_SHORT).show()
                                // 更新一下本地记录
                                val userInfo = PreferenceUtil.userInfo
                                // This is a read-modify-write of the stored user; if nothing is
                                // stored, null is written back unchanged.
                                userInfo?.nickname = nickNameET.text.toString()
                                PreferenceUtil.userInfo = userInfo
                                // The "nickname" key matches the one read on start, so the caller
                                // can pass the result straight back in next time.
                                setResult(Activity.RESULT_OK, Intent().putExtra("nickname", nickNameET.text.toString()))
                                finish()
                            }
                        }
                    )
            }
        }
    }
}
