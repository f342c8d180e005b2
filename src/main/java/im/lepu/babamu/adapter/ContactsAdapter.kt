/*
 * Feeds an indexed contact list: the IndexableAdapter base asks for title and content holders,
 * title rows show the index string it passes in, and content rows show the avatar, display name
 * and relation of one Contacts entry. Tapping a content row reports the user id and the displayed
 * name through onItemClickCallback. Callers can set that callback either through the property or
 * through setOnItemClickCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.Contacts

import me.yokeyword.indexablerv.IndexableAdapter

class ContactsAdapter : IndexableAdapter<Contacts>() {
    /**
     * The setter has its own JVM name so it does not clash with the explicit
     * setOnItemClickCallback below. Both paths write this one field, and a null value makes taps
     * do nothing.
     */
    @set:JvmName("assignOnItemClickCallback") var onItemClickCallback: ((uid: String, name: String) -> Unit)? = null
    fun setOnItemClickCallback(callback: (uid: String, name: String) -> Unit) { onItemClickCallback = callback }
    override fun onCreateTitleViewHolder(parent: ViewGroup): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.contact_item_title)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.contact_item_content)
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String) {
        // The cast holds because onCreateTitleViewHolder returns a SimpleViewHolder.
        val viewHolder = holder as SimpleViewHolder
        viewHolder.itemView.findViewById<TextView>(R.id.contactTitle).text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: Contacts) {
        val viewHolder = holder as SimpleViewHolder
        GlideApp.with(viewHolder.context).load(entity.avatar)
            .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.avatar))
        // The note name wins over the nickname, and null for both gives an empty string, e.g.
        // noteName null and nickname "Amy" shows "Amy".
        val name = (entity.noteName ?: entity.nickname).orEmpty()
        viewHolder.itemView.findViewById<TextView>(R.id.nameTV).text = name
        viewHolder.itemView.findViewById<TextView>(R.id.relationTV).text = entity.friendRelation
        // The listener is replaced on every bind, so a recycled row reports the entity now bound
        // to it, together with the same name it displays.
        viewHolder.itemView.setOnClickListener {
            onItemClickCallback?.invoke(entity.userId!!, name)
        }
    }
}
