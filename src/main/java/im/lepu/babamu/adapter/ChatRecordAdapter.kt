/*
 * Lists instant-messaging Message objects in a RecyclerView, one row each with the sender's
 * avatar, name, text and send time. A row tap passes the conversation type, user id and name to
 * the callback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R

import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.chat_record_adapter_item.view.*

class ChatRecordAdapter(var data: MutableList<Message> = ArrayList(),
                        private val onItemClickCallback: (type: Conversation.ConversationType, targetId: String, title: String) -> Unit) : RecyclerView.Adapter<SimpleViewHolder>() {
    // Formats a message's sentTime (milliseconds since the epoch) as, for example, 2020-01-31
    // 14:05.
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.chat_record_adapter_item)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val itemView = holder.itemView
        val message = data[position]

        val content = message.content
        // userInfo may be null; the avatar and name then load as null, and the row tap does
        // nothing.
        val targetInfo =content.userInfo

        GlideApp.with(holder.context).load(targetInfo?.portraitUri).into(itemView.avatar)
        itemView.nameTV.text = targetInfo?.name
        itemView.setOnClickListener {
            if (targetInfo != null) {
                onItemClickCallback.invoke(message.conversationType, targetInfo.userId, targetInfo.name)
            }
        }
        // Content that is not a TextMessage casts to null, so the message text is left empty.
        itemView.messageTV.text = (message.content as? TextMessage)?.content
        itemView.timeTV.text=sdf.format(Date(message.sentTime))
    }
}
