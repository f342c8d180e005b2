/*
 * Inflates a row and fills its leading icon, trailing image and description from XML attributes,
 * once, at construction.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import im.lepu.babamu.R
import kotlinx.android.synthetic.main.view_myinfo_item.view.*

//我页面的条目
class MyInfoItemView(context: Context, attrs: AttributeSet?): RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_myinfo_item, this, true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyInfoItemView)
        val icon = typedArray.getDrawable(R.styleable.MyInfoItemView_mItemIcon)
        val itemViewDrawable = typedArray.getDrawable(R.styleable.MyInfoItemView_mItemViewIMG)
        val des = typedArray.getString(R.styleable.MyInfoItemView_mItemDes)
        // Any attribute left out of the XML yields null, which clears that image or text.
        typedArray.recycle()

        itemIcon.setImageDrawable(icon)
        itemView.setImageDrawable(itemViewDrawable)
        itemDes.text = des

    }
}
