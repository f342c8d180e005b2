/*
 * Fills RecyclerView cells with commodities. Each cell shows the name, a price whose number is red
 * and followed by a wallet suffix, and a square, center-cropped picture. Tapping a cell passes its
 * commodity to an optional callback. Both data and the callback are plain properties, so changing
 * data does not notify the RecyclerView by itself.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.Commoditiy
import im.lepu.babamu.util.DisplayUtil

class CommodityListAdapter(var data: List<Commoditiy>?= null, val context: Context) : RecyclerView.Adapter<SimpleViewHolder>() {

    /**
     * Half of the screen width after subtracting 40, used as both sides of the picture; for
     * example, 1080 gives 520.
     */
    var width = (DisplayUtil.getScreenWidth(context)- 40)/2
    /**
     * The JvmName keeps this setter from clashing with the explicit setOnItemClickCallback method
     * below.
     */
    @set:JvmName("assignOnItemClickCallback") var onItemClickCallback : ((Commoditiy)->Unit)? = null
    fun setOnItemClickCallback(callback: (Commoditiy) -> Unit) { onItemClickCallback = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // When data is null nothing is bound, and getItemCount already reports 0 in that case.
        data?.let {
            val commodity = it[position]
            holder.itemView.findViewById<TextView>(R.id.commodity_name).text = commodity.name
            // Example: babaCurrency 120 gives price "120", so the red span covers characters 0 to
            // 3.
            val price = "${commodity.babaCurrency}"
            val priceText = price + "巴巴姆钱包"

            val text = SpannableString(priceText)
            // Only the leading number is red, from 0 to price.length; the wallet suffix keeps the
            // default color.
            text.setSpan(ForegroundColorSpan(Color.RED),0,price.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            holder.itemView.findViewById<TextView>(R.id.commodity_babaCurrency).text = text

            GlideApp.with(holder.context)
                    .load(commodity.picture)
                    .placeholder(R.drawable.load_default)
                    .centerCrop()
                    .override(width, width)
                    .into(holder.itemView.findViewById<ImageView>(R.id.commodity_img))
            // The listener is set again on every bind, so a recycled row reports the commodity it
            // shows now; a null callback ignores the tap.
            holder.itemView.setOnClickListener { onItemClickCallback?.invoke(commodity) }
        }
    }

    override fun getItemCount(): Int = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.view_commodity_item)
    }
}
