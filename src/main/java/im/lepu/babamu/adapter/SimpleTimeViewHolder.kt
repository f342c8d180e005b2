/*
 * Inflates a row layout without attaching it to its parent, since RecyclerView attaches rows
 * itself, and keeps the parent's context for binding. ProductsListAdapter uses it for header rows.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class SimpleTimeViewHolder(val context: Context, convertView: View) : RecyclerView.ViewHolder(convertView){
    companion object {
        fun createViewHolder(parent: ViewGroup, layoutId: Int): SimpleTimeViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return SimpleTimeViewHolder(parent.context, view)
        }
    }
}
