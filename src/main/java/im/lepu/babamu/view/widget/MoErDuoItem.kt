/*
 * Shows a titled icon row with a numeric count, taking its title and icon from XML attributes when
 * inflated. Count and title can change later through property setters that push the value straight
 * into the inflated views.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import im.lepu.babamu.R
import kotlinx.android.synthetic.main.moerduo_item_layout.view.*

class MoErDuoItem(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.moerduo_item_layout, this, true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoErDuoItem)
        val title = typedArray.getString(R.styleable.MoErDuoItem_mItemTitle)
        val icon = typedArray.getDrawable(R.styleable.MoErDuoItem_mItemIcon)
        // Attributes are copied into locals before recycle, since the TypedArray must not be read
        // afterwards.
        typedArray.recycle()

        itemTitle.text = title
        itemIcon.setImageDrawable(icon)
    }

    // The JVM name on the setter avoids a signature clash with the explicit setCount below, which
    // stays callable as setCount from Java.
    @set:JvmName("assignCount")
    var count: Int = 0
        set(value) {
            field = value
            // Written as a decimal string, so 0 shows as "0" rather than blank.
            itemCount.text = "${value}"
        }
    fun setCount(count: Int) { this.count = count }

    var title: String? = null
        set(value) {
            field = value
            itemTitle.text = value
        }
}
