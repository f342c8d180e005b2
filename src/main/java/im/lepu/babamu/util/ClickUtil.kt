/*
 * Debounces taps: returns true while a call comes within interval seconds (0.5 gives 500 ms) of
 * the last accepted one.
 */
package im.lepu.babamu.util

object ClickUtil {
    private var lastClickTime: Long = 0

    fun isFastDoubleClick(interval: Float): Boolean {
        val time = System.currentTimeMillis()
        val timeD = time - lastClickTime
        return if (0 < timeD && timeD < 1000 * interval) {
            true
        } else {
            lastClickTime = time
            false
        }
    }
}
