/*
 * Lists group members in a RecyclerView. Each item's width is set to the screen width divided by
 * 5.5, so five and a half items span the screen width. A bound row shows the member's avatar and
 * the chosen name, and a tap hands the whole GroupMember to the callback given at construction.
 */
package im.lepu.babamu.adapter

import android.view.LayoutInflater
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.GroupMember

class GroupMemberAdapter(val data: List<GroupMember>, val onItemClickCallback: (GroupMember) -> Unit) :
    RecyclerView.Adapter<SimpleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val context = parent.context
        val width = context.resources.displayMetrics.widthPixels
        val view =
            LayoutInflater.from(context).inflate(R.layout.group_member_item, parent, false)
        val layoutParams = view.layoutParams
        // Example: a 1080 px wide screen gives 1080 / 5.5 = 196.36, which toInt truncates to 196
        // px.
        layoutParams.width = (width / 5.5).toInt()
        view.layoutParams = layoutParams
        return SimpleViewHolder(context, view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val groupMember = data[position]
        val itemView = holder.itemView
        GlideApp.with(holder.context).load(groupMember.headPortrait)
            .placeholder(R.drawable.photo_def).error(R.drawable.photo_def)
            .into(itemView.findViewById<CircleImageView>(R.id.avatar))
        // Name priority is the in-group nickname, then the note name, then the nickname. If all
        // three are null, the row shows empty text.
        val name = groupMember.nickNameInGroup ?: groupMember.noteName ?: groupMember.nickName

        itemView.findViewById<TextView>(R.id.nameTV).text = name.orEmpty()
        itemView.setOnClickListener {
            onItemClickCallback(groupMember)
        }
    }
}
