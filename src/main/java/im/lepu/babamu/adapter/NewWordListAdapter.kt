/*
 * Binds a nullable list of new-word entries to RecyclerView rows, showing each entry's name and
 * forwarding taps and long presses to optional callbacks that receive that row's entry.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import im.lepu.babamu.R
import im.lepu.babamu.bean.GetMyNewWordsReturnInfo

class NewWordListAdapter(var data: List<GetMyNewWordsReturnInfo>? = null) : RecyclerView.Adapter<SimpleViewHolder>() {
    var onItemCallback: ((data: GetMyNewWordsReturnInfo) -> Unit)? = null
    var onLongItemCallback: ((data: GetMyNewWordsReturnInfo) -> Boolean)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder = SimpleViewHolder.createViewHolder(parent, R.layout.view_new_word_item)

    /**
     * A null list yields zero rows, so binding never runs on it.
     */
    override fun getItemCount(): Int = data?.size ?: 0

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        if (data != null) {
            val entity = data!![position]
            holder.itemView.findViewById<TextView>(R.id.new_word).text = entity.name

            holder.itemView.setOnClickListener { onItemCallback?.invoke(entity) }

            // With no long-press callback set, false is returned and the press is not consumed.
            holder.itemView.setOnLongClickListener { onLongItemCallback?.invoke(entity) ?: false }
        }
    }
}
