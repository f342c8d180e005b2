/*
 * Shows one list that mixes MyProduct entries with String entries, where each String becomes a
 * header row. getItemViewType picks the row type from each element's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Clicks and long clicks on product
 * rows go to the callbacks stored by setOnItemCallback and setOnLongItemCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.MyProduct

import java.util.ArrayList

/**
 * The JvmName on the setter stops the generated property setter from clashing on the JVM with the
 * explicit setData method below. The two callback properties use the same approach for their
 * setters.
 */
class MyProductsListAdapter(@set:JvmName("assignData") var data: ArrayList<Any>? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @set:JvmName("assignOnItemCallback") var onItemCallback: ((MyProduct) -> (Unit))? = null
    @set:JvmName("assignOnLongItemCallback") var onLongItemCallback: ((MyProduct) -> Boolean)? = null
    fun setData(data: ArrayList<Any>?) { this.data = data }
    fun setOnItemCallback(callback: (MyProduct) -> Unit) { onItemCallback = callback }
    fun setOnLongItemCallback(callback: (MyProduct) -> Boolean) { onLongItemCallback = callback }
    val NORMAL_ITEM = 0
    val GROUP_ITEM = 1

    /**
     * Both branches rely on getItemViewType having matched the holder type to the element, so only
     * non-String elements reach the MyProduct cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        data?.let {
            if (holder is SimpleViewHolder) {
                val info = it[position] as MyProduct
                holder.itemView.findViewById<TextView>(R.id.title).text = info.title
                holder.itemView.findViewById<TextView>(R.id.description).text = info.description
                holder.itemView.findViewById<TextView>(R.id.likeCount).text = info.likeCount.toString()
                holder.itemView.findViewById<TextView>(R.id.commentCount).text = info.commentCount.toString()
                // Loads the cover with an 18-pixel corner radius and draws the loadError colour if
                // loading fails.
                GlideApp.with(holder.context)
                    .load(info.cover)
                    .transform(RoundedCorners(18))
                    .error(R.color.loadError)
                    .into(holder.itemView.findViewById<ImageView>(R.id.cover))

                holder.itemView.setOnClickListener {
                    onItemCallback?.invoke(info)
                }
                holder.itemView.setOnLongClickListener {
                    // The callback's Boolean is returned to Android and tells it whether the long
                    // press was consumed.
                    onLongItemCallback!!.invoke(info)
                }
            } else if (holder is SimpleTimeViewHolder) {
                holder.itemView.findViewById<TextView>(R.id.group_item_time).text = data?.get(position).toString()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            NORMAL_ITEM -> {
                SimpleViewHolder.createViewHolder(parent, R.layout.view_myproduct_item)
            }
            else -> SimpleTimeViewHolder.createViewHolder(parent, R.layout.view_time_item)
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with data [header string, product, product], position 0 yields GROUP_ITEM
        // and positions 1 and 2 yield NORMAL_ITEM.
        return when (data?.get(position)) {
            is String -> {
                GROUP_ITEM
            }
            else -> {
                NORMAL_ITEM
            }
        }
    }
}
