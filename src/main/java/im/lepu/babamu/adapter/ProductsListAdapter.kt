/*
 * Shows a mixed list in which String entries become header rows and OtherProduct entries become
 * product rows with a title, nickname, description and rounded cover. getItemViewType chooses the
 * row type from each entry's runtime class. onCreateViewHolder then inflates the matching holder,
 * and onBindViewHolder fills it after checking which holder class it received. A tap on a product
 * row passes that OtherProduct to onItemCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.OtherProduct

/**
 * Description: 点读本目录列表
 */
class ProductsListAdapter(@set:JvmName("assignData") var data: ArrayList<Any>? = null, @set:JvmName("assignOnItemCallback") var onItemCallback: ((OtherProduct) -> Unit)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setData(data: ArrayList<Any>?) { this.data = data }
    fun setOnItemCallback(callback: (OtherProduct) -> Unit) { onItemCallback = callback }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SimpleViewHolder) {
            val otherProduct = data?.get(position) as OtherProduct
            holder.itemView.findViewById<TextView>(R.id.title).text = otherProduct.title
            holder.itemView.findViewById<TextView>(R.id.nickname).text = otherProduct.nickname
            holder.itemView.findViewById<TextView>(R.id.description).text = otherProduct.description

            // RoundedCorners(18) rounds the cover corners by 18 pixels, and a failed load shows
            // the loadError colour instead.
            GlideApp.with(holder.context).load(otherProduct.cover)
                    .transform(RoundedCorners(18)) //圆角
                    .error(R.color.loadError)
                    .into(holder.itemView.findViewById<ImageView>(R.id.cover))

            // The listener is set again on every bind, so a recycled row always reports the
            // product it currently shows.
            holder.itemView.setOnClickListener {
                onItemCallback?.invoke(otherProduct)
            }
        } else if (holder is SimpleTimeViewHolder) {
            holder.itemView.findViewById<TextView>(R.id.group_item_time).text = data?.get(position).toString()
        }
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any viewType other than NORMAL_ITEM, including GROUP_ITEM, gets a time holder.
        if (viewType == NORMAL_ITEM) {
            holder = SimpleViewHolder.createViewHolder(parent, R.layout.view_product_item)
        } else {
            holder = SimpleTimeViewHolder.createViewHolder(parent, R.layout.view_time_item)
        }
        return holder
    }

    val NORMAL_ITEM = 0
    val GROUP_ITEM = 1

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // For data ["Monday", p], position 0 gives GROUP_ITEM and position 1 gives NORMAL_ITEM.
        return if (data?.get(position) is String) GROUP_ITEM else NORMAL_ITEM
    }
}
