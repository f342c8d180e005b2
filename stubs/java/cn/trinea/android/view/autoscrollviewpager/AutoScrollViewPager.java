// Stand-in for Trinea's AutoScrollViewPager (cn.trinea.android.view.autoscrollviewpager), which no
// registry serves: only the members this app calls.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that, once startAutoScroll() is called, moves to the next page every interval
 * milliseconds and wraps from the last page to the first. With stopScrollWhenTouch set, a touch
 * pauses it and lifting the finger starts it again.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 3000;
    private boolean stopScrollWhenTouch = true;
    private boolean autoScroll = false;
    private boolean stoppedByTouch = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                int item = getCurrentItem() + 1;
                setCurrentItem(item >= count ? 0 : item, item < count);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(next);
        handler.postDelayed(next, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(next);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
