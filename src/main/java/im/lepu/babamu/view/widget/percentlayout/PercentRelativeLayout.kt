package im.lepu.babamu.view.widget.percentlayout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * RelativeLayout whose children may size themselves with layout_widthPercent,
 * layout_heightPercent and the layout_margin*Percent attributes.
 */
class PercentRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        adjustPercentChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        restorePercentChildren()
    }

    override fun generateLayoutParams(attrs: AttributeSet?): RelativeLayout.LayoutParams = PercentRelativeLayout.LayoutParams(context, attrs)

    class LayoutParams(context: Context, attrs: AttributeSet?) : RelativeLayout.LayoutParams(context, attrs), PercentLayoutInfo.PercentParams {
        override val percentLayoutInfo = PercentLayoutInfo(context, attrs)
    }
}
