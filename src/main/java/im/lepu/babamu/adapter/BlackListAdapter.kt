/*
 * Shows blocked users grouped by the first character of their letters field, with a letter header
 * only on the first row of each group. Assigning data refreshes the list at once. For each row,
 * getView takes the section code of that row's first character, then asks getPositionForSection
 * where that section first appears. The header is visible only when the two positions match. Rows
 * reuse views through a ViewHolder kept in the tag.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.SortModelBlackUser

class BlackListAdapter(
    private val context: Context
) : BaseAdapter() {

    var data: List<SortModelBlackUser>? = null
        /**
         * Setting the list, including through setData, always calls notifyDataSetChanged so the
         * view redraws.
         */
        @JvmName("assignData") set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_black_list, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val blackUser = data?.get(position)
        val section = getSectionForPosition(position)
        // Example: with letters "A", "A", "B", positions 0 and 1 both have section 65. The first
        // "A" is at 0, so only row 0 shows the header; row 2 has section 66 and shows "B".
        if (position == getPositionForSection(section)) {
            holder.tvLetter.visibility = View.VISIBLE
            holder.tvLetter.text = blackUser?.letters
        } else {
            // Recycled rows must hide the header explicitly, or one from an earlier row would stay
            // visible.
            holder.tvLetter.visibility = View.GONE
        }
        holder.tvName.text = blackUser?.name
        GlideApp.with(context)
            .load(blackUser?.headPortrait)
            .into(holder.headPortrait)
        return view
    }

    override fun getItem(position: Int): Any? {
        return data?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data?.size ?: 0
    }

    class ViewHolder(view: View) {
        val tvLetter = view.findViewById<TextView>(R.id.tv_letter)
        val tvName = view.findViewById<TextView>(R.id.name)
        val headPortrait = view.findViewById<CircleImageView>(R.id.headPortrait)
    }

    fun getPositionForSection(section: Int): Int {
        // Scans from the start on each call, so every row costs a pass over the list up to its
        // group's first entry.
        for (i in 0 until getCount()) {
            val sortStr = data?.get(i)?.letters
            val firstChar = sortStr?.get(0)
            if (section == firstChar?.toInt()) {
                return i
            }
        }
        // No entry starts with that character code.
        return -1
    }

    /**
     * Lets callers pass the character itself; it is compared by its code.
     */
    fun getPositionForSection(section: Char): Int = getPositionForSection(section.toInt())

    fun setData(data: List<SortModelBlackUser>?) { this.data = data }

    private fun getSectionForPosition(position: Int): Int {
        return if (null != data&& null != data?.get(position)) {
            // A null list or entry, or missing letters, gives section 0.
            data?.get(position)?.letters?.get(0)?.toInt() ?: 0
        } else {
            0
        }
    }
}
