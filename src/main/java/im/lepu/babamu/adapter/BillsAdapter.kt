/*
 * Lists account bills as rows showing creation time, bill type and a signed amount. getView reuses
 * a row through a ViewHolder kept in the view's tag, so each row looks up its three TextViews only
 * once, on first inflation. The sign and colour depend only on costType: 1 means an income shown
 * in red with "+", and any other value, including a null bill, is shown in black with "-".
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import im.lepu.babamu.R
import im.lepu.babamu.bean.Bill
import org.jetbrains.anko.textColor

class BillsAdapter(
    val context: Context,
    val data: List<Bill>? = null
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bill = data?.get(position)
        var view = convertView
        val holder: ViewHolder
        // A new row is inflated and its holder is stored in the tag. A recycled row gets its
        // holder back from that tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_bill_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.createTime.text = bill?.createTime
        holder.billType.text = bill?.billType
        // Example: costType 1 and babaCurrency 20 show "+20" in red, while costType 2 with 20
        // shows "-20" in black.
        if (bill?.costType == 1) {
            holder.babaCurrency.text = "+" + bill.babaCurrency.toString()
            holder.babaCurrency.textColor = Color.RED
        } else {
            holder.babaCurrency.text = "-" + bill?.babaCurrency.toString()
            holder.babaCurrency.textColor = Color.BLACK
        }
        return view!!
    }

    override fun getItem(position: Int): Any? {
        return data?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // A null list gives zero rows, so getView is not called for it.
        return data?.size ?: 0
    }

    class ViewHolder(view: View) {
        var billType = view.findViewById<TextView>(R.id.billType)
        var createTime = view.findViewById<TextView>(R.id.createTime)
        var babaCurrency = view.findViewById<TextView>(R.id.babaCurrency)
    }
}
