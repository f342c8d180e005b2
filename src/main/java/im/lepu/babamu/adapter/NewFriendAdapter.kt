/*
 * Lists friend requests, one row per NewFriend, with the sender's avatar, display name and
 * message. The action button's label and style depend on makingStatus. Only status 0, labelled as
 * accept, gets a click listener, and a click hands that NewFriend to the onAcceptCallback passed
 * in the constructor.
 */
package im.lepu.babamu.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.NewFriend

import org.jetbrains.anko.backgroundResource

class NewFriendAdapter(
    val data: List<NewFriend>,
    val onAcceptCallback: ((NewFriend) -> Unit)
) : RecyclerView.Adapter<SimpleViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.new_friend_item)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val newFriend = data[position]
        // The default photo is shown while the avatar loads and also if loading fails.
        GlideApp.with(holder.context).load(newFriend.friendInfo?.headPortrait)
                .error(R.drawable.photo_def).placeholder(R.drawable.photo_def)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.avatar))

        // Prefers the note name and falls back to the nickname; with no friendInfo both are null
        // and the text shows empty.
        holder.itemView.findViewById<TextView>(R.id.nameTV).text =
            newFriend.friendInfo?.noteName ?: newFriend.friendInfo?.nickName

        holder.itemView.findViewById<TextView>(R.id.messageTV).text = newFriend.message

        val addButton: TextView = holder.itemView.findViewById(R.id.addButton)
        // Only status 0 gets the button background, white text and a click listener. The other
        // statuses show a plain grey label; it is reset here because rows are recycled.
        addButton.background = null
        addButton.setTextColor(Color.GRAY)
        addButton.setOnClickListener(null)
        // Statuses 1 to 5 only change the label and keep the grey, unclickable style set above;
        // for example, status 2 shows the rejected label.
        when (newFriend.makingStatus) {
            0 -> {
                addButton.text = "接受"
                addButton.backgroundResource = R.drawable.login_button_background
                addButton.setTextColor(Color.WHITE)
                addButton.setOnClickListener {
                    onAcceptCallback.invoke(newFriend)
                }
            }
            1 -> {
                addButton.text = "已接受"
            }
            2 -> {
                addButton.text = "已拒绝"
            }
            3 -> {
                addButton.text = "已过期"
            }
            4 -> {
                addButton.text = "已删除"
            }
            5 -> {
                addButton.text = "已加入黑名单"
            }
        }

    }
}
