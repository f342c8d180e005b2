/*
 * Accepts the friend request named by the MsgID extra, sending the user token and the remark typed
 * into remarkET when the top bar's right action is tapped. onCreate reads the id, and onResume
 * installs the tap handler only when an id was given, so with -1 the right action gets no handler
 * here.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import android.widget.EditText
import im.lepu.babamu.R
import im.lepu.babamu.bean.AcceptFriendReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.removeActivity
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.TextActionBar

class AcceptSetNoteNameActivity : BaseActivity() {

    private var msgId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accept_set_note_name)

        msgId = intent.getIntExtra("MsgID", -1)
    }

    override fun onResume() {
        super.onResume()

        if (msgId != -1) {
            findViewById<TextActionBar>(R.id.topBar).setOnRightClickCallback {
                // A missing user token is sent as an empty string instead of stopping the request.
                val request = ServiceManager.friendService.acceptFriend(AcceptFriendReq(
                                msgId,
                                userInfo?.token ?: "",
                                findViewById<EditText>(R.id.remarkET).text.toString()
                        ))

                bindThreadAndLifeCycle(request, this).subscribe(
                        {
                            // On success a toast is shown and the screen closes. On any failure
                            // code other than 2, nothing happens and the screen stays open.
                            it.handleResultWithError({
                                toast("添加成功")
                                finish()
                            }, { code, _ ->
                                // Code 2: the two users are already friends
                                if (code == 2) {
                                    toast("你们已经是好友了")
                                    removeActivity("javaClass")
                                    finish()
                                }
                            })
                        },
                        {
                            // Network or stream errors are printed, and their message is shown in
                            // a toast while the screen stays open.
                            it.printStackTrace()
                            toast(it.message)
                        }
                )
            }
        }
    }
}
