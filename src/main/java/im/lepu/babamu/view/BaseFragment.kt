/*
 * Gives subclassed fragments one lazily built interlude, created only on first access, with a ball
 * clip rotate pulse indicator, the primary color and a 0.3 dim.
 */
package im.lepu.babamu.view

import android.support.v4.app.Fragment
import com.twisty.interlude.lib.IndicatorType
import com.twisty.interlude.lib.Interlude
import im.lepu.babamu.R

open class BaseFragment : Fragment() {
    val interlude: Interlude by lazy {
        Interlude().apply {
            indicatorType = IndicatorType.BallClipRotatePulseIndicator
            indicatorColorResource = R.color.colorPrimary
            dim = 0.3f
        }
    }
}
