/*
 * Opens an IM conversation screen from a launch URI: the query gives targetId and title, and the
 * last path segment names the conversation type. If the IM client is disconnected and stored user
 * info has both a token and a user id, it connects first. A successful connect waits 500 ms, then
 * starts MainActivity and finishes this screen. For private chats it fetches the other user's
 * info, hands it to refreshToRongCache and retitles the bar. For private and group chats, the
 * bar's right button opens the matching profile screen.
 */
package im.lepu.babamu.view.discover

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.widget.Toast
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.bean.GetNewImTokenReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.refreshToRongCache
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.widget.ActionBar
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class ConversationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        // The launch intent must carry a data URI; its query supplies targetId and title.
        val mTargetId = intent.data.getQueryParameter("targetId")
        val mTitle = intent.data.getQueryParameter("title")
        val bar = findViewById<ActionBar>(R.id.topBar)
        bar.setTitle(mTitle)
        // The last path segment is upper-cased below and compared with enum names, so "private"
        // matches PRIVATE.
        val type = intent.data.lastPathSegment
        val instance = RongIM.getInstance()
        // Only the DISCONNECTED status starts a connect; any other status leaves the connection as
        // it is.
        if (instance.currentConnectionStatus ==
                RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) {
            val token = PreferenceUtil.userInfo?.imToken
            val userId = PreferenceUtil.userInfo?.userId
            // Without both a stored token and a user id, no connect is attempted.
            if (token != null && userId != null) {
                connectRongIM(token, userId)
            }
        }
        // Types other than PRIVATE and GROUP get neither a title refresh nor a right-button
        // action.
        when (type.toUpperCase()) {
            Conversation.ConversationType.PRIVATE.name -> {
                val targetUser = ServiceManager.userService.getOtherUserInfo(userInfo?.token
                        ?: "", mTargetId)

                targetUser.bindThreadAndLifeCycle(this)
                        .subscribe({ result ->
                            result.handleResult({ data ->
                                refreshToRongCache(data, mTargetId)
                                // The title falls back from note name to nickname to mobile phone;
                                // if all are null, the bar title becomes empty.
                                val title = data?.noteName ?: data?.nickname
                                ?: data?.mobilePhone
                                val titleBar = findViewById<ActionBar>(R.id.topBar)
                                titleBar.setTitle(title ?: "")
                            }, {})
                        }, {
                            // A failed request is only logged, so the title from the URI stays.
                            it.printStackTrace()
                        })
                findViewById<ActionBar>(R.id.topBar).setOnRightClickCallback {
                    // The profile screen receives the peer id under the key "UserID".
                    startActivity<ContactsProfileActivity>("UserID" to mTargetId)
                }
            }

            Conversation.ConversationType.GROUP.name -> {
                findViewById<ActionBar>(R.id.topBar).setOnRightClickCallback {
                   // The group profile screen receives the id under the key "target_id".
                   startActivity<GroupProfileActivity>("target_id" to mTargetId)
                }
            }
        }
    }

    /**
     * Calls itself again from onTokenIncorrect whenever a new token arrives.
     */
    private fun connectRongIM(token: String, uId: String) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onTokenIncorrect() {
                // A rejected token triggers a fetch of a new one and a reconnect. If the request
                // fails the user is told, and with no new token there is no reconnect: the
                // rejected token is not tried again.
                ServiceManager.userService.getNewImToken(GetNewImTokenReq(uId))
                        .bindThreadAndLifeCycle(this@ConversationActivity)
                        .subscribeBy(onError = {
                            it.printStackTrace()
                            toast(it.message)
                        }, onNext = {
                            it.handleResult { info -> info?.imToken?.let { imToken -> connectRongIM(imToken, uId) } }
                        })
            }

            override fun onSuccess(userId: String?) {
                // The timer is bound to ON_DESTROY, so if the activity is destroyed first,
                // MainActivity is not started.
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .bindUntilEvent(this@ConversationActivity, Lifecycle.Event.ON_DESTROY)
                        .subscribe {
                            startActivity<MainActivity>()
                            finish()
                        }
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                // The message joins the login-failure text, the error code value and its message
                // with "->"; a null code shows null for both.
                Toast.makeText(
                        this@ConversationActivity,
                        "${getString(R.string.loginFail)}->${errorCode?.value}->${errorCode?.message}",
                        Toast.LENGTH_SHORT
                ).show()
            }
        })
    }
}
