/*
 * Shows the individual messages matching a text within one conversation, the one carried by the
 * bean in the Intent. The search box is prefilled with the passed condition after the text watcher
 * is attached, which runs the first search at once. Each later edit runs a fresh search of up to
 * 100 messages and replaces the list. Tapping a message opens that conversation through RongIM.
 */
package im.lepu.babamu.view.discover

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher

import im.lepu.babamu.R
import im.lepu.babamu.adapter.ChatRecordAdapter
import im.lepu.babamu.adapter.ChatRecordAllBean
import im.lepu.babamu.util.FRIEND_TYPE_GROUP
import im.lepu.babamu.util.logE

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo

import kotlinx.android.synthetic.main.activity_search_chat_record.*

class SearchChatRecordActivity : AppCompatActivity() {
    // The adapter supplies the conversation type, target id and title of the tapped message, and
    // the conversation screen is opened for them.
    val chatRecordAdapter = ChatRecordAdapter(mutableListOf()) { type, targetId, title ->
        RongIM.getInstance().startConversation(this, type, targetId, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_chat_record)
        resultRV.layoutManager = LinearLayoutManager(this)
        resultRV.adapter = chatRecordAdapter
        cancelButton.setOnClickListener {
            finish()
        }
        val condition = intent.getStringExtra("Condition")
        // Holds the type, id, name and avatar of the conversation chosen in SearchAllActivity.
        // Every search and every sender label below comes from it.
        val chatRecordAllBean = intent.getParcelableExtra<ChatRecordAllBean>("Result")
        searchConditionET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && !s.isBlank()) {
                    val conversationType = if (chatRecordAllBean.type == FRIEND_TYPE_GROUP) Conversation.ConversationType.GROUP else Conversation.ConversationType.PRIVATE
                    // Searches only the selected conversation, up to 100 messages from offset 0.
                    RongIMClient.getInstance().searchMessages(conversationType, chatRecordAllBean.id, s.toString(), 100, 0, object : RongIMClient.ResultCallback<MutableList<Message>>() {
                        override fun onSuccess(t: MutableList<Message>) {
                            // Show every match with the sender info of the selected conversation
                            t.forEach {
                                val content = it.content
                                content.userInfo = UserInfo(chatRecordAllBean.id, chatRecordAllBean.name, Uri.parse(chatRecordAllBean.avatar))
                            }
                            // Replaces the list with the result list itself, so a later blank text
                            // clears this same list.
                            chatRecordAdapter.data = t
                            chatRecordAdapter.notifyDataSetChanged()
                        }

                        override fun onError(e: RongIMClient.ErrorCode?) {
                            logE(e?.message)
                        }
                    })
                } else {
                    chatRecordAdapter.data.clear()
                    chatRecordAdapter.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Done last so that setText fires afterTextChanged on the watcher above and the first
        // search runs at once. The cursor is then placed at the end of the text.
        condition?.let {
            searchConditionET.setText(it)
            searchConditionET.setSelection(it.length)
        }
    }
}
