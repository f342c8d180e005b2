/*
 * Shows a reading history in a RecyclerView where plain String entries in data act as time group
 * headers and every other entry is bound as a MyPictureBook card. getItemViewType sorts each
 * position into one of two view types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it, so data must hold exactly these two kinds of entries in display
 * order. Tapping a book row hands that record to onItemCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.MyPictureBook

/**
 * 历史绘本阅读记录
 */
class HistoryPictureBookAdapter(@set:JvmName("assignData") var data: ArrayList<Any>? = null)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The property setter is renamed to assignData on the JVM so this explicit setData does not
     * clash with it; setData only swaps the list, and refreshing the view is left to the caller.
     */
    fun setData(data: ArrayList<Any>?) { this.data = data }
    // 普通item的类型
    val NORMAL_ITEM = 0
    // 时间分组所在的item的类型
    val GROUP_ITEM = 1;

    override fun getItemViewType(position: Int): Int {
        // String 类型的条目为时间分组
        if (data?.get(position) as? String != null) {
            return GROUP_ITEM
        }
        return NORMAL_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        data?.run {

            when (holder) {
                is SimpleViewHolder -> {

                    // 普通类型的item
                    val historyRecord = data?.get(position) as MyPictureBook

                    holder.itemView.findViewById<TextView>(R.id.title).text = historyRecord.title
                    holder.itemView.findViewById<TextView>(R.id.description).text = historyRecord.description
                    GlideApp
                            .with(holder.context)
                            .load(historyRecord.cover)
                            .transform(RoundedCorners(18))
                            .error(R.color.loadError)
                            .into(holder.itemView.findViewById<ImageView>(R.id.cover))

                    // The listener is set again on every bind so that a recycled row reports the
                    // record it shows now, and onItemCallback is read only when the click happens.
                    holder.itemView.setOnClickListener {
                        onItemCallback?.invoke(historyRecord)
                    }

                }

                is SimpleTimeViewHolder -> {
                    holder.itemView.findViewById<TextView>(R.id.group_item_time).text = data?.get(position).toString()
                }
            }


        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            NORMAL_ITEM -> {
                SimpleViewHolder.createViewHolder(parent, R.layout.view_picturebook_item)
            }
            else -> {
                SimpleTimeViewHolder.createViewHolder(parent,
                        R.layout.view_time_item)
            }
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    @set:JvmName("assignOnItemCallback") var onItemCallback: ((MyPictureBook) -> Unit)? = null
    fun setOnItemCallback(callback: (MyPictureBook) -> Unit) { onItemCallback = callback }

}
