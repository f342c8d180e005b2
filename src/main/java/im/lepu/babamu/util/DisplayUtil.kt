/*
 * Converts layout sizes to pixels using the context's display metrics.
 */
package im.lepu.babamu.util

import android.content.Context

object DisplayUtil {

    /**
     * Width of the display in pixels.
     */
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Rounded to the nearest pixel. For example, 20dp at density 3 gives 60px.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // toInt truncates, so +0.5 rounds: 15dp at density 1.5 is 22.5, giving 23.
        return (dpValue * scale + 0.5f).toInt()
    }
}
