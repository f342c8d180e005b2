package im.lepu.babamu.view.widget.fall

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import java.util.Random

/**
 * One falling object (a star, a flower). The Builder describes its look and motion; FallingView
 * makes its copies with newInstance and moves each of them one step per frame.
 */
class FallObject private constructor(private val builder: Builder) {

    private val random = Random()
    private var parentWidth = 0
    private var parentHeight = 0
    private var x = 0f
    private var y = 0f
    private var speed = 0f
    private var width = 0
    private var height = 0
    // Direction of fall in radians away from straight down; positive drifts right.
    private var angle = 0.0
    private val maxAngle = Math.toRadians(builder.wind * 3.0)

    /**
     * A copy with the same look, placed at random above a parent of the given size, so the copies
     * come in one after another.
     */
    internal fun newInstance(parentWidth: Int, parentHeight: Int): FallObject = FallObject(builder).apply {
        this.parentWidth = parentWidth
        this.parentHeight = parentHeight
        val scale = if (builder.isSizeRandom) 0.5f + random.nextFloat() / 2 else 1f
        width = (builder.width * scale).toInt()
        height = (builder.height * scale).toInt()
        speed = if (builder.isSpeedRandom) builder.speed * (0.5f + random.nextFloat()) else builder.speed.toFloat()
        angle = if (builder.isWindRandom) (random.nextDouble() * 2 - 1) * maxAngle else maxAngle
        reset()
        y -= random.nextInt(parentHeight + 1)
    }

    fun draw(canvas: Canvas) {
        builder.drawable.setBounds(x.toInt(), y.toInt(), x.toInt() + width, y.toInt() + height)
        builder.drawable.draw(canvas)
    }

    /**
     * Moves one frame. An object that has left the parent starts again from the top while
     * [again] is true; otherwise it stays out. Returns whether it is still inside or falling in.
     */
    fun moveNext(again: Boolean): Boolean {
        if (builder.isWindChange) {
            angle = Math.max(-maxAngle, Math.min(maxAngle, angle + (random.nextDouble() - 0.5) * maxAngle / 5))
        }
        x += (speed * Math.sin(angle)).toFloat()
        y += (speed * Math.cos(angle)).toFloat()
        val out = y > parentHeight || x < -width || x > parentWidth
        if (out && again) reset()
        return !out || again
    }

    private fun reset() {
        x = random.nextInt(Math.max(1, parentWidth)).toFloat()
        y = -height.toFloat()
    }

    class Builder(internal val drawable: Drawable) {
        internal var speed = 10
        internal var isSpeedRandom = false
        internal var width = drawable.intrinsicWidth
        internal var height = drawable.intrinsicHeight
        internal var isSizeRandom = false
        internal var wind = 0
        internal var isWindRandom = false
        internal var isWindChange = false

        /** Pixels per frame; random gives each copy between half and one and a half of it. */
        fun setSpeed(speed: Int, isRandom: Boolean): Builder {
            this.speed = speed
            this.isSpeedRandom = isRandom
            return this
        }

        /** Size in pixels; random gives each copy between half and all of it. */
        fun setSize(width: Int, height: Int, isRandom: Boolean): Builder {
            this.width = width
            this.height = height
            this.isSizeRandom = isRandom
            return this
        }

        /**
         * Wind level (3 degrees of slant each); random gives each copy its own direction within
         * it, change lets the direction wander while falling.
         */
        fun setWind(level: Int, isRandom: Boolean, isChange: Boolean): Builder {
            this.wind = level
            this.isWindRandom = isRandom
            this.isWindChange = isChange
            return this
        }

        fun build() = FallObject(this)
    }
}
