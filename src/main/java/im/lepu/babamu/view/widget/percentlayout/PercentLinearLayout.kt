package im.lepu.babamu.view.widget.percentlayout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * LinearLayout whose children may size themselves with layout_widthPercent, layout_heightPercent
 * and the layout_margin*Percent attributes.
 */
class PercentLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        adjustPercentChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        restorePercentChildren()
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LinearLayout.LayoutParams = PercentLinearLayout.LayoutParams(context, attrs)

    class LayoutParams(context: Context, attrs: AttributeSet?) : LinearLayout.LayoutParams(context, attrs), PercentLayoutInfo.PercentParams {
        override val percentLayoutInfo = PercentLayoutInfo(context, attrs)
    }
}
