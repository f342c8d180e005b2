/*
 * A ViewPager whose swipe paging can be switched off: while isCanScroll is false, both touch
 * handlers return false without reaching ViewPager, so it neither intercepts children's touches
 * nor pages.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

    private var isCanScroll = true

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setCanScroll(isCanScroll: Boolean) {
        this.isCanScroll = isCanScroll
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The short-circuit skips ViewPager's handling entirely when scrolling is disabled.
        return isCanScroll && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return isCanScroll && super.onInterceptTouchEvent(event)
    }
}
