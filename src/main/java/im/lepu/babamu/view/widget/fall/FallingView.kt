package im.lepu.babamu.view.widget.fall

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Shows falling objects over its area, e.g. the stars of the reward popups. They keep falling
 * until end(); after it, each one that leaves the view is gone, and drawing stops with the last.
 */
class FallingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val fallObjects = ArrayList<FallObject>()
    // Added before the view has a size; their copies are made once it has one.
    private val pending = ArrayList<Pair<FallObject, Int>>()
    private var ended = false
    private val frame = Runnable { invalidate() }

    fun addFallObject(fallObject: FallObject, num: Int) {
        pending.add(fallObject to num)
        if (width > 0 && height > 0) makePending()
        invalidate()
    }

    fun end() {
        ended = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        makePending()
    }

    private fun makePending() {
        pending.forEach { (fallObject, num) ->
            repeat(num) { fallObjects.add(fallObject.newInstance(width, height)) }
        }
        pending.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        fallObjects.forEach { it.draw(canvas) }
        fallObjects.retainAll { it.moveNext(!ended) }
        // About 60 frames a second while anything is left to fall.
        if (fallObjects.isNotEmpty()) postDelayed(frame, 16)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(frame)
    }
}
