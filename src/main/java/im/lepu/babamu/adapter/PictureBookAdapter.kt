/*
 * Shows a mixed list in which String entries are time group headers and every other entry is cast
 * to MyPictureBook and drawn as a card with title, description and a rounded cover.
 * getItemViewType picks GROUP_ITEM or NORMAL_ITEM from the entry's type. onCreateViewHolder
 * inflates the layout for that type, and onBindViewHolder fills the row according to the holder's
 * class. Tapping a card passes its book to onItemCallback.
 */
package im.lepu.babamu.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.MyPictureBook

class PictureBookAdapter(@set:JvmName("assignData") var data: ArrayList<Any>? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setData(data: ArrayList<Any>?) { this.data = data }
    val NORMAL_ITEM = 0
    val GROUP_ITEM = 1

    @set:JvmName("assignOnItemCallback") var onItemCallback: ((MyPictureBook) -> Unit)? = null
    fun setOnItemCallback(callback: (MyPictureBook) -> Unit) { onItemCallback = callback }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // If data is null, nothing is bound, which matches getItemCount returning 0.
        data?.run {
            when (holder) {
                is SimpleViewHolder -> {
                    // This cast depends on getItemViewType. Any non-String entry gets a
                    // SimpleViewHolder, so that entry must be a MyPictureBook or a
                    // ClassCastException is thrown.
                    val pictureBook = this[position] as MyPictureBook
                    holder.itemView.findViewById<TextView>(R.id.title).text = pictureBook.title
                    holder.itemView.findViewById<TextView>(R.id.description).text = pictureBook.description
                    GlideApp.with(holder.context).load(pictureBook.cover)
                            .transform(RoundedCorners(18))
                            .error(R.color.loadError)
                            .into(holder.itemView.findViewById<ImageView>(R.id.cover))
                    // The listener is set again on every bind, so a recycled view reports the book
                    // bound to it now, not the one it held before.
                    holder.itemView.setOnClickListener {
                        onItemCallback?.invoke(pictureBook)
                    }
                }
                is SimpleTimeViewHolder -> {
                    // The header text is the entry's toString(), which for a String entry is the
                    // string itself.
                    holder.itemView.findViewById<TextView>(R.id.group_item_time).text = this[position].toString()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than NORMAL_ITEM (0) gets the time header layout.
        return if (viewType == NORMAL_ITEM) {
            SimpleViewHolder.createViewHolder(parent, R.layout.view_picturebook_item)
        } else {
            SimpleTimeViewHolder.createViewHolder(parent, R.layout.view_time_item)
        }

    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    // String entries are group headers (times), everything else is a picture book
    override fun getItemViewType(position: Int): Int {
        return if (data?.get(position) is String) {
            GROUP_ITEM
        } else
            NORMAL_ITEM
    }
}
