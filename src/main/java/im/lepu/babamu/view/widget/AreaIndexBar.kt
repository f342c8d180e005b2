/*
 * Draws a vertical index of 28 entries (an up arrow, A to Z, and #) in equal-height rows and maps
 * touches to a row. onMeasure stores the width and the height inside the padding, onDraw derives
 * the row height from that, and onTouchEvent divides the touch y by the row height, so a draw must
 * happen before touches map correctly. While dragging, the chosen entry is shown in the optional
 * TextView and passed with its index to the listener. Pressing sets a translucent background;
 * lifting clears it and hides the TextView.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import im.lepu.babamu.R

class AreaIndexBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * List order sets the index passed to the listener: 0 is the arrow and 27 is #.
     */
    private val mIndexDatas = arrayListOf("↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#")
    /**
     * 15sp converted to pixels for the current display density.
     */
    private val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context.resources.displayMetrics)
    private val textColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val paint = Paint()
    private val bgColor = Color.parseColor("#55000000")
    private var mHeight: Int = 0
    private var mWidth: Int = 0
    private var touchPosition = 0
    private var bounds = Rect()
    private var indexHeight: Int = 0
    @set:JvmName("assignTextView")
    var textView: TextView? = null
    fun setTextView(textView: TextView?) { this.textView = textView }

    init {
        paint.textSize = textSize
        paint.color = textColor
        paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = getMeasuredWidth()
        // Vertical padding is left out so the rows fill only the content area.
        mHeight = getMeasuredHeight() - paddingTop - paddingBottom
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Integer division of the height inside the padding gives the row height, e.g. a height of
        // 560 gives 20 per entry.
        indexHeight = mHeight / mIndexDatas.size
        mIndexDatas.mapIndexed { index, string ->
            paint.getTextBounds(string, 0, string.length, bounds)
            val textWidth = paint.measureText(string)
            // The baseline sits at the row's bottom minus half the leftover space, which centers
            // the text vertically; e.g. paddingTop 0, row 20, index 2, text height 10 gives 40 +
            // 20 - (10 - 5) = 55.
            canvas?.drawText(string, width / 2 - textWidth / 2, (paddingTop + indexHeight * index + indexHeight - (indexHeight / 2 - bounds.height() / 2)).toFloat(), paint)
        }
    }

    @set:JvmName("assignOnTouchingLetterChangedListener")
    var onTouchingLetterChangedListener: ((Int, String) -> Unit)? = null
    fun setOnTouchingLetterChangedListener(listener: (Int, String) -> Unit) { onTouchingLetterChangedListener = listener }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                setBackgroundColor(bgColor)
                // A press only records the row without clamping or notifying; the listener first
                // hears of it on a move.
                touchPosition = ((event!!.y - paddingTop) / indexHeight).toInt()
            }
            MotionEvent.ACTION_UP -> {
                setBackgroundResource(android.R.color.transparent)
                textView?.visibility = View.INVISIBLE
            }
            MotionEvent.ACTION_MOVE -> {
                // The row is clamped to 0..27, e.g. a y above the padding gives a negative value
                // that becomes 0.
                touchPosition = ((event!!.y - paddingTop) / indexHeight).toInt()
                if (touchPosition <= 0)
                    touchPosition = 0
                else if (touchPosition >= mIndexDatas.size - 1)
                    touchPosition = mIndexDatas.size - 1
                textView?.let {
                    it.text = mIndexDatas[touchPosition]
                    it.visibility = View.VISIBLE
                }
                onTouchingLetterChangedListener?.invoke(touchPosition, mIndexDatas[touchPosition])
            }
        }
        // Consuming every event keeps the later MOVE and UP events coming to this view.
        return true
    }
}
