/*
 * Sets the current user's nickname inside the group named by the "group_id" extra. The top bar's
 * right action trims the input, sends it with the stored token, and finishes on success. A blank
 * name or a missing token means nothing is sent and nothing is shown.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.bean.SetNickNameInGroupReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import kotlinx.android.synthetic.main.activity_set_group_nick_name.*

class SetGroupNickNameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_group_nick_name)
        val groupId = intent.getStringExtra("group_id")
        topBar.setOnRightClickCallback {
            // The input is trimmed before the blank check, so "  bob " sends "bob" and "   " sends
            // nothing.
            val nickname = nickNameET.text.toString().trim()
            if (nickname.isNotBlank()) {
                // With no user or token, the tap returns without a request or any message.
                PreferenceUtil.userInfo?.token?.let { token ->
                    ServiceManager.groupService.setMyNickNameInGroup(SetNickNameInGroupReq(groupId, nickname, token))
                            .bindThreadAndLifeCycle(this)
                            .subscribe({ it.handleNoDataResult { finish() } },
                                    {
                                        it.printStackTrace()
                                        toast(it.message)
                                    })
                }
            }
        }
    }
}
