/*
 * Sends a friend request to the user named by the "UserID" intent extra. Pressing the top bar's
 * right button posts the message and remark fields as a MakeFriendReq, and the screen closes only
 * after the reply is handled.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.bean.MakeFriendReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_apply_friend.*

class ApplyFriendActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_friend)
        val userId = intent.getStringExtra("UserID")
        applyMessageET.setText("我是" + userInfo?.nickname)
        // Blank message or remark fields become null before the request, so whitespace-only text
        // is not sent. A missing user id or token becomes an empty string.
        topBar.onRightClickCallback = {
            var applyMsg: String? = applyMessageET.text.toString()
            applyMsg = if (applyMsg != null && applyMsg.isBlank()) null else applyMsg
            var remark: String? = remarkET.text.toString()
            remark = if (remark != null && remark.isBlank()) null else remark
            ServiceManager.friendService.makeFriend(
                    MakeFriendReq(
                            userId ?: "",
                            userInfo?.token ?: "",
                            applyMsg, remark
                    )
            ).bindThreadAndLifeCycle(this)
                    .subscribe({
                        it.handleNoDataResult {
                            toast("提交申请成功")
                            finish()
                        }
                    }, {
                        // On failure the screen stays open and shows the error message, so the
                        // user can press the button again.
                        it.printStackTrace()
                        toast(it.message)
                    })
        }
    }
}
