/*
 * Shows a sorted list of cities in a ListView and puts a letter header above the first city of
 * each letter group. Setting data through the property or through setData refreshes the list. To
 * decide whether a row gets a header, getView takes the first character of the row's letters as
 * its section. It then asks getPositionForSection for the first row with that same character. Only
 * that row shows its letters. getPositionForSection is public, so other code can use it to jump to
 * a letter.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import im.lepu.babamu.R
import im.lepu.babamu.bean.SortModelCity

class CityAdapter(private val context: Context) : BaseAdapter() {

    /**
     * On the JVM this setter is named assignData, so it does not clash with the explicit setData
     * method below, which has the same signature.
     */
    var data: List<SortModelCity>?= null
    @JvmName("assignData") set(value) {
        field = value
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v: View
        val viewHolder: ViewHolder
        // Reuses recycled rows: convertView already holds its ViewHolder in tag, so the row is
        // inflated only the first time.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_city_list, parent, false)
            viewHolder = ViewHolder(v)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val city = data?.get(position)
        val section = getSectionForPosition(position)
        // Example: rows 0 and 1 start with 'A' and row 2 with 'B'. Row 1's section is 65, and the
        // first row for 65 is 0, so row 1 hides its header. Row 2's section is 66, which first
        // appears at row 2, so row 2 shows "B".
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.visibility = View.VISIBLE
            viewHolder.tvLetter.text = city?.letters
        } else {
            viewHolder.tvLetter.visibility = View.GONE
        }
        viewHolder.tvCity.text = city?.city
        return v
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

    private fun getSectionForPosition(position: Int): Int {
        // Gives 0 when there is no data or the row has no letters.
        return data?.get(position)?.letters?.get(0)?.toInt() ?: 0
    }


    fun getPositionForSection(section: Int): Int {
        // Scans rows from the top, so the first match wins; the result is -1 when no row starts
        // with that character.
        for (i in 0 until count) {
            val sortStr = data?.get(i)?.letters
            val firstChar = sortStr?.get(0)
            if (firstChar != null && section == firstChar.toInt()) {
                return i
            }
        }

        return -1
    }

    fun getPositionForSection(section: Char): Int = getPositionForSection(section.toInt())

    fun setData(data: List<SortModelCity>?) { this.data = data }

    class ViewHolder(view: View) {
        val tvLetter: TextView = view.findViewById(R.id.tv_letter)
        val tvCity: TextView = view.findViewById(R.id.tv_city)
    }
}
