/*
 * Lets the user edit their signature, with a counter showing how many of 25 characters remain, and
 * saves it through the same modify-user request flow as the nickname screen. Unlike that screen it
 * does no blank check, so an empty signature is sent as is. The interlude dialog shows from
 * subscription until the result or error. On a handled result the stored user info is updated, the
 * text is returned under "sign" as RESULT_OK and the screen closes; errors only log and dismiss
 * the dialog.
 */
package im.lepu.babamu.view.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.ModifyUserInfoReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_set_sign.*

class SetSignActivity : BaseActivity() {
    // The limit the counter subtracts from; nothing in this file restricts how much can be typed.
    var textCount = 25
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_sign)
        val sign = intent.getStringExtra("sign") ?: ""
        // The counter starts at the full limit before the field is filled.
        countText.text = "$textCount"
        signET.setText(sign)
        signET.setSelection(sign.length)
        signET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Remaining count is textCount minus the current length, e.g. 7 characters shows
                // 18.
                countText.text = "${textCount - signET.text.length}"
            }

            // This callback and onTextChanged are empty because TextWatcher requires all three
            // methods to be present.
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        topBar.setOnRightClickCallback {
            // With no stored user or token the tap is ignored and no request is sent.
            val token = PreferenceUtil.userInfo?.token ?: return@setOnRightClickCallback
            ServiceManager.userService.modifyUserInfo(
                ModifyUserInfoReq(token = token).apply {
                    // Any text is sent, including an empty string, which lets the user clear their
                    // signature.
                    signature = signET.text.toString()
                }
            )
                .bindThreadAndLifeCycle(this@SetSignActivity)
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
                            Toast.makeText(
                                this@SetSignActivity,
                                resources.getString(R.string.success),
                                Toast.LENGTH_SHORT
                            ).show()
                            val userInfo = PreferenceUtil.userInfo
                            // If no user info is stored, null is written back and nothing is
                            // cached.
                            userInfo?.signature = signET.text.toString()
                            PreferenceUtil.userInfo = userInfo
                            // The "sign" key mirrors the extra read in onCreate.
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra("sign", signET.text.toString())
                            )
                            // Finishing happens only on a handled result, so after an error the
                            // user can retry from the same screen.
                            finish()
                        }
                    }
                )
        }
    }
}
