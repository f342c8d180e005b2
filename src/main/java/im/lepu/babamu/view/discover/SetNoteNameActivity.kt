/*
 * Sets a friend's note name for the user id passed in the "UserID" extra. The right action sends
 * the text exactly as typed, with no trimming or blank check, and finishes on success. Errors are
 * printed and toasted.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.bean.SetNoteNameReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import kotlinx.android.synthetic.main.activity_set_note_name.*

class SetNoteNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_note_name)
        val userId = intent.getStringExtra("UserID")
        // Without the extra no callback is attached, so the right action does nothing.
        if (userId != null) {
            topBar.setOnRightClickCallback {
                // Unlike the group screens, this request is still sent when no token is stored.
                ServiceManager.friendService.setNoteName(SetNoteNameReq(
                        userInfo?.token ?: "", userId, noteNameET.text.toString())
                ).bindThreadAndLifeCycle(this)
                        .subscribe({ httpResult ->
                            httpResult.handleNoDataResult { finish() }
                        },
                                { throwable ->
                                    throwable.printStackTrace()
                                    toast(throwable.message)
                                }
                        )
            }
        }
    }
}
