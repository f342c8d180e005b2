/*
 * Shows each PlayList as a row with its name, track count and icon. Tapping a row passes that
 * playlist to onItemClickCallback, which can be given to the constructor or set later through
 * setOnItemClickCallback.
 */
package im.lepu.babamu.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.PlayList

/**
 * On the JVM the nullable and non-null function types erase to the same Function1. JvmName keeps
 * the property setter from clashing with setOnItemClickCallback.
 */
class PlayListAdapter(var data: List<PlayList>? = null, @set:JvmName("assignOnItemClickCallback") var onItemClickCallback: ((PlayList) -> Unit)? = null)
    : RecyclerView.Adapter<SimpleViewHolder>() {
    fun setOnItemClickCallback(callback: (PlayList) -> Unit) { onItemClickCallback = callback }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.play_list_item)
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // If data is null, nothing is bound, which is consistent with getItemCount returning 0.
        data?.run {
            val playList = this[position]
            holder.itemView.findViewById<TextView>(R.id.itemTitle).text = playList.name
            // A null musicCount is shown as "0" rather than "null".
            holder.itemView.findViewById<TextView>(R.id.itemCount).text = "${playList.musicCount ?: 0}"
            GlideApp.with(holder.context)
                    .load(playList.icon)
                    .into(holder.itemView.findViewById<ImageView>(R.id.itemIcon))
            // The listener captures this row's playList and is replaced on every bind, so recycled
            // views report the current item.
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(playList)
            }
        }
    }
}
