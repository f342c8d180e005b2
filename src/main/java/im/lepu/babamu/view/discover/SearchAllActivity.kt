/*
 * Searches the chat history with every friend for the typed text and lists one row per friend
 * whose conversation has matches, showing how many. Each text change bumps the counter and clears
 * the list. Friend rows are then read from the database and one message search starts per friend.
 * Each callback appends a row only while its counter value is still current. Tapping a row opens
 * SearchChatRecordActivity with that row's bean and the current text.
 */
package im.lepu.babamu.view.discover

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher

import im.lepu.babamu.R
import im.lepu.babamu.adapter.ChatRecordAllAdapter
import im.lepu.babamu.adapter.ChatRecordAllBean
import im.lepu.babamu.util.FRIEND_TYPE_GROUP
import im.lepu.babamu.util.TABLE_NAME_FRIEND
import im.lepu.babamu.util.database
import im.lepu.babamu.util.logE

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import kotlinx.android.synthetic.main.activity_search_chat_record.*

import org.jetbrains.anko.db.select

class SearchAllActivity : AppCompatActivity() {
    // Counts the texts searched, so results of an earlier text that arrive late are dropped
    private var searches = 0
    /**
     * The search box is read when a row is tapped, so the condition passed is whatever text is
     * shown then, which is not necessarily the text that produced the row.
     */
    private val chatRecordAdapter = ChatRecordAllAdapter(mutableListOf()) { bean: ChatRecordAllBean ->
        startActivity(Intent(this, SearchChatRecordActivity::class.java)
                .putExtra("Result", bean)
                .putExtra("Condition", searchConditionET.text.toString()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_chat_record)
        resultRV.layoutManager = LinearLayoutManager(this)
        resultRV.adapter = chatRecordAdapter
        cancelButton.setOnClickListener {
            finish()
        }
        searchConditionET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Taken before the blank check, so clearing the box also makes pending callbacks
                // of the previous text stale.
                val search = ++searches
                if (s != null && !s.isBlank()) {
                    // Clear first because every friend's result below is appended asynchronously;
                    // anything left over would mix with the new query, and so would results of an
                    // earlier query still on their way, which are dropped.
                    chatRecordAdapter.data.clear()
                    chatRecordAdapter.notifyDataSetChanged()
                    // Search the chat history with every friend and list those that have matches
                    database.use {
                        // Columns are read by position, so the query's column order must be type,
                        // id, name, avatar as used below.
                        select(TABLE_NAME_FRIEND).exec {
                            while (moveToNext()) {
                                val type = getInt(0)
                                val id = getString(1)
                                val name = getString(2)
                                val avatar = getString(3)
                                // Rows marked FRIEND_TYPE_GROUP are searched as group
                                // conversations and any other type as a private one.
                                val conversationType = if (type == FRIEND_TYPE_GROUP) Conversation.ConversationType.GROUP else Conversation.ConversationType.PRIVATE
                                // Asks for at most 100 matches from offset 0. There is one call
                                // per friend, so rows arrive in no fixed order.
                                RongIMClient.getInstance().searchMessages(conversationType, id, s.toString(), 100, 0, object : RongIMClient.ResultCallback<MutableList<Message>>() {
                                    override fun onSuccess(t: MutableList<Message>) {
                                        // Friends with no matches get no row, and results of a
                                        // superseded text are dropped.
                                        if (t.isNotEmpty() && search == searches) {
                                            val oldSize = chatRecordAdapter.data.size
                                            val size = t.size
                                            // With the request limit of 100, size is at most 100.
                                            // So 100 shows as "99+", while 7 shows the exact count
                                            // 7.
                                            val msg = if (size > 99) "共有99+条相关聊天记录" else "共有${size}条相关聊天记录"
                                            chatRecordAdapter.data.add(ChatRecordAllBean(type, id, name, avatar, msg))
                                            // Only the single new row at the old end is announced,
                                            // so existing rows are not rebound.
                                            chatRecordAdapter.notifyItemRangeInserted(oldSize, 1)
                                        }
                                    }

                                    // A failed search for one friend is only logged, and rows for
                                    // other friends still appear.
                                    override fun onError(e: RongIMClient.ErrorCode?) {
                                        logE(e?.message)
                                    }
                                })
                            }
                        }
                    }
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
    }
}
