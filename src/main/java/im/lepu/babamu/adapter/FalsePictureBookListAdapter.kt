/*
 * Shows four bundled drawable covers in a RecyclerView and reports the tapped row's position
 * through the optional onItemCallback. The item count follows the size of the data array.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.makeramen.roundedimageview.RoundedImageView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R

class FalsePictureBookListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
    val data = arrayOf(R.drawable.img01, R.drawable.img02, R.drawable.img03, R.drawable.img04)
    var onItemCallback: ((Int) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.item_picture_book)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // Glide loads the drawable resource id directly into the rounded cover view.
        GlideApp.with(holder.context).load(data[position]).into(holder.itemView.findViewById<RoundedImageView>(R.id.ivCover))
        holder.itemView.setOnClickListener {
            // The position passed is the one captured when this row was bound.
            onItemCallback?.invoke(position)
        }
    }
}
