/*
 * Backs a picture-picking grid of at most nine images, with a trailing add cell while there is
 * room. getItemCount and isShowAddItem work together: with fewer than nine images the count gains
 * one extra slot, and that slot's index equals list.size, so getItemViewType marks it TYPE_CAMERA.
 * Picture cells load the compressed path and expose a delete control. Callers hear about taps only
 * through the two position callbacks, and the Java-facing setters are renamed so they don't clash
 * with the explicit set methods.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.luck.picture.lib.entity.LocalMedia
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import kotlinx.android.synthetic.main.view_addimg_item.view.*
import java.util.ArrayList

class AddImgAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
    private val selectMax = 9
    val TYPE_CAMERA = 1
    val TYPE_PICTURE = 2
    /**
     * Receives the adapter position, which for the add cell equals list.size.
     */
    @set:JvmName("assignOnItemAddCallback") var onItemAddCallback: ((Int) -> Unit)? = null
    @set:JvmName("assignOnItemDelCallback") var onItemDelCallback: ((Int) -> Unit)? = null
    @set:JvmName("assignList") var list: ArrayList<LocalMedia> = ArrayList()
    fun setOnItemAddCallback(callback: (Int) -> Unit) { onItemAddCallback = callback }
    fun setOnItemDelCallback(callback: (Int) -> Unit) { onItemDelCallback = callback }
    fun setList(list: ArrayList<LocalMedia>) { this.list = list }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.view_addimg_item)
    }

    override fun getItemCount(): Int {
        // Example: 3 images give 4 cells, with the add cell at index 3; 9 images give 9 cells and
        // no add cell.
        return if (list.size < selectMax) {
            list.size + 1
        } else {
            list.size
        }
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_PICTURE) {
            val image = list[position]
            GlideApp.with(holder.context)
                .load(image.compressPath)
                .into(holder.itemView.add_img)

            holder.itemView.del_img.visibility = View.VISIBLE
            // Tapping an existing picture also fires the add callback, with that picture's index.
            holder.itemView.add_img.setOnClickListener {
                onItemAddCallback?.invoke(position)
            }
            holder.itemView.del_img.setOnClickListener {
                onItemDelCallback?.invoke(position)
            }
        } else {
            holder.itemView.add_img.setOnClickListener {
                onItemAddCallback?.invoke(position)
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        return if (isShowAddItem(position)) {
            TYPE_CAMERA
        } else {
            TYPE_PICTURE
        }
    }

    private fun isShowAddItem(position: Int): Boolean {
        // Only the index one past the last image is the add cell, and it exists only while
        // getItemCount has added that extra slot.
        return position == list.size
    }

}
