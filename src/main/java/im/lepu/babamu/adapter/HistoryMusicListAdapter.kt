/*
 * Shows a play history whose single list mixes time headers with music entries: String elements
 * become header rows and other elements are treated as Music. getItemViewType picks the type from
 * each element's class, onCreateViewHolder chooses the layout by that type, and onBindViewHolder
 * branches on the holder's class. Data and the click callback can come from the constructor, the
 * properties or the setters. setData only swaps the list, so the caller triggers any refresh.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.Music

class HistoryMusicListAdapter(
    @set:JvmName("assignData") var data: ArrayList<Any>? = null,
    @set:JvmName("assignOnItemCallback") var onItemCallback: ((Music) -> Unit)? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setData(data: ArrayList<Any>?) { this.data = data }
    fun setOnItemCallback(callback: (Music) -> Unit) { onItemCallback = callback }
    val NORMAL_ITEM = 0
    val GROUP_ITEM = 1
    override fun getItemCount(): Int {
        return data?.size ?: 0
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SimpleViewHolder) {
            // A null element ends the bind early and leaves the row's previous content.
            val moerduo = data?.get(position) as Music? ?: return
            holder.itemView.findViewById<TextView>(R.id.name).text = moerduo.name
            GlideApp.with(holder.context).load(moerduo.cover)
                .transform(RoundedCorners(18)).error(R.color.loadError)
                .into(holder.itemView.findViewById<ImageView>(R.id.cover))
            holder.itemView.setOnClickListener {
                onItemCallback?.invoke(moerduo)
            }
        } else if (holder is SimpleTimeViewHolder) {
            holder.itemView.findViewById<TextView>(R.id.group_item_time).text = data?.get(position).toString()
        }
    }

    override fun getItemViewType(position: Int): Int {

        // Any non-String element, including null, is treated as a normal music row.
        return if (data?.get(position) is String) GROUP_ITEM else NORMAL_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == NORMAL_ITEM) {
            SimpleViewHolder.createViewHolder(parent, R.layout.view_music_item)
        } else {
            SimpleTimeViewHolder.createViewHolder(parent, R.layout.view_time_item)
        }
    }

}
