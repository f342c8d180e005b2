/*
 * Edits and publishes the notice of the group named by the "group_id" extra. The field is
 * pre-filled from the "content" extra when present. On success the screen toasts, returns the
 * posted text to the caller under "Content" with RESULT_OK, and finishes. No request is made
 * without a token.
 */
package im.lepu.babamu.view.discover

import android.content.Intent
import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.bean.SetGroupNoticeReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import kotlinx.android.synthetic.main.activity_set_group_notice.*

class SetGroupNoticeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_group_notice)
        val groupId = intent.getStringExtra("group_id")
        val content = intent.getStringExtra("content")
        //已存在的群公告
        if (content != null) {
            contentET.setText(content)
            // This puts the cursor after the existing text, so a 12-character notice gets
            // selection 12.
            contentET.setSelection(content.length)
        }
        topBar.setOnRightClickCallback {
            // userInfo comes from BaseActivity. Without a token the tap does nothing.
            val token = userInfo?.token
            if (token != null) {
                ServiceManager.groupService.sendGroupNotice(SetGroupNoticeReq(token, groupId, contentET.text.toString()))
                        .bindThreadAndLifeCycle(this)
                        .subscribe({
                            it.handleNoDataResult {
                                toast("发布群公告成功")
                                // The result text is read again from the field when the request
                                // succeeds. It is sent and returned untrimmed and may be empty.
                                setResult(RESULT_OK, Intent().putExtra("Content", contentET.text.toString()))
                                finish()
                            }
                        }, {
                            it.printStackTrace()
                            toast(it.message)
                        })
            }
        }
    }
}
