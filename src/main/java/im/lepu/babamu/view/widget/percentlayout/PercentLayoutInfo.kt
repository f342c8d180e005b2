package im.lepu.babamu.view.widget.percentlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import im.lepu.babamu.R

/**
 * The layout_*Percent attributes of one child of a percent layout, as parts of the parent's size
 * (-1 when absent). apply() writes them into the child's params before the parent measures;
 * restore() puts the written values back afterwards.
 */
class PercentLayoutInfo(context: Context, attrs: AttributeSet?) {

    private val widthPercent: Float
    private val heightPercent: Float
    private val marginLeftPercent: Float
    private val marginTopPercent: Float
    private val marginRightPercent: Float
    private val marginBottomPercent: Float
    private val preserved = ViewGroup.MarginLayoutParams(0, 0)
    // Set between apply and restore, so a second measure before the layout keeps the written values.
    private var applied = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout)
        widthPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f)
        heightPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f)
        marginLeftPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f)
        marginTopPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f)
        marginRightPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, -1f)
        marginBottomPercent = typedArray.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, -1f)
        typedArray.recycle()
    }

    fun apply(params: ViewGroup.MarginLayoutParams, parentWidth: Int, parentHeight: Int) {
        if (!applied) {
            preserved.width = params.width
            preserved.height = params.height
            preserved.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
            applied = true
        }
        // A size that is not known (0, e.g. inside a ScrollView) leaves the written value.
        if (widthPercent >= 0 && parentWidth > 0) params.width = Math.round(parentWidth * widthPercent)
        if (heightPercent >= 0 && parentHeight > 0) params.height = Math.round(parentHeight * heightPercent)
        if (marginLeftPercent >= 0 && parentWidth > 0) params.leftMargin = Math.round(parentWidth * marginLeftPercent)
        if (marginRightPercent >= 0 && parentWidth > 0) params.rightMargin = Math.round(parentWidth * marginRightPercent)
        if (marginTopPercent >= 0 && parentHeight > 0) params.topMargin = Math.round(parentHeight * marginTopPercent)
        if (marginBottomPercent >= 0 && parentHeight > 0) params.bottomMargin = Math.round(parentHeight * marginBottomPercent)
    }

    fun restore(params: ViewGroup.MarginLayoutParams) {
        if (!applied) return
        applied = false
        params.width = preserved.width
        params.height = preserved.height
        params.setMargins(preserved.leftMargin, preserved.topMargin, preserved.rightMargin, preserved.bottomMargin)
    }

    interface PercentParams {
        val percentLayoutInfo: PercentLayoutInfo
    }
}

/**
 * Applies the percent sizes of all children for the given measure specs of this layout.
 */
internal fun ViewGroup.adjustPercentChildren(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
    val parentHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) 0
    else View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
    for (i in 0 until childCount) {
        val params = getChildAt(i).layoutParams
        if (params is PercentLayoutInfo.PercentParams && params is ViewGroup.MarginLayoutParams) {
            params.percentLayoutInfo.apply(params, parentWidth, parentHeight)
        }
    }
}

internal fun ViewGroup.restorePercentChildren() {
    for (i in 0 until childCount) {
        val params = getChildAt(i).layoutParams
        if (params is PercentLayoutInfo.PercentParams && params is ViewGroup.MarginLayoutParams) {
            params.percentLayoutInfo.restore(params)
        }
    }
}
