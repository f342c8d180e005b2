/*
 * Inflates a row without attaching it to the parent and keeps the parent's context.
 * ProductsListAdapter uses that context to load product covers through Glide.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class SimpleViewHolder(val context: Context, convertView: View) : RecyclerView.ViewHolder(convertView){
    companion object {
        fun createViewHolder(parent: ViewGroup, layoutId: Int): SimpleViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return SimpleViewHolder(parent.context, view)
        }
    }
}
