/*
 * Binds a list of ChatRecordAllBean items to RecyclerView rows showing avatar, name and msg. A row
 * tap hands the whole bound item to onItemClickCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R

import kotlinx.android.synthetic.main.chat_record_all_item.view.*

class ChatRecordAllAdapter(var data: MutableList<ChatRecordAllBean>,
                           val onItemClickCallback: (ChatRecordAllBean) -> Unit) : RecyclerView.Adapter<SimpleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.chat_record_all_item)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val item = data[position]
        val itemView = holder.itemView
        GlideApp.with(holder.context).load(item.avatar).into(itemView.avatar)
        itemView.nameTV.text = item.name
        // The msg field is shown in the view named countTV.
        itemView.countTV.text = item.msg
        // The listener captures the item bound at this time, so a recycled row reports its current
        // item.
        itemView.setOnClickListener {
            onItemClickCallback.invoke(item)
        }
    }
}
