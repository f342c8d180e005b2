/*
 * Draws a circular progress ring: a light gray full circle and, over it, a blue arc that starts at
 * the top and sweeps clockwise in proportion to progress over maxProgress. The ring fits the
 * smaller side of the view and is inset by half of the 8px stroke so the line stays inside the
 * bounds. setProgress redraws from the UI thread with invalidate, while setProgressNotInUiThread
 * uses postInvalidate for calls from other threads.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleProgressBar(private val mContext: Context, attrs: AttributeSet) : View(mContext, attrs) {
    private var mProgress = 0f/*进度*/
    @set:JvmName("assignMaxProgress")
    var maxProgress = 100f/*最大的进度,默认为100*/
    fun setMaxProgress(maxProgress: Float) { this.maxProgress = maxProgress }
    private val mCircleLineStrokeWidth = 8/*画圆所在的矩形区域的线的宽度*/

    private val mTxtStrokeWidth = 2/*中间字体的宽度*/
    private val mRectF = RectF()
    private val mPaint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var relWidth = this.width
        var relHeight = this.height
        /*relWidth为宽 relHeight为高*/
        if (relWidth != relHeight) {
            // The square side is the smaller dimension and is pinned to the top-left, e.g. a
            // 200x120 view draws a 120px circle at its left edge.
            relWidth = Math.min(relWidth, relHeight)
            relHeight = relWidth
        }
        /*去除锯齿*/
        mPaint.isAntiAlias = true
        mPaint.color = Color.parseColor("#E9E9E9")
        /*清空画布*/
        canvas.drawColor(Color.TRANSPARENT)
        mPaint.strokeWidth = mCircleLineStrokeWidth.toFloat()
        /* 设置空心*/
        mPaint.style = Paint.Style.STROKE
        // Half the stroke is 4, so the arc's rectangle runs from 4 to side minus 4 on both axes.
        mRectF.left = (mCircleLineStrokeWidth / 2).toFloat()// 左上角x
        mRectF.top = (mCircleLineStrokeWidth / 2).toFloat()// 左上角y
        mRectF.right = (relWidth - mCircleLineStrokeWidth / 2).toFloat()// 右下角x
        mRectF.bottom = (relHeight - mCircleLineStrokeWidth / 2).toFloat()// 右下角y
        /*空心圆*/
        canvas.drawArc(mRectF, -90f, 360f, false, mPaint)
        //画进度
        mPaint.color = Color.parseColor("#00b7ee")
        // A sweep of 360 times the fraction, e.g. 25 of 100 gives 90 degrees, a quarter ring
        // starting at -90 (the top).
        canvas.drawArc(mRectF, -90f, 360 * (mProgress / maxProgress), false, mPaint)
    }

    fun setProgress(progress: Float) {
        mProgress = progress
        invalidate()
    }

    /**
     * Takes an Int and stores it as a float before posting the redraw.
     */
    fun setProgressNotInUiThread(progress: Int) {
        mProgress = progress.toFloat()
        this.postInvalidate()
    }

    companion object {
        private var TAG = "CircleProgressBar"
    }
}
