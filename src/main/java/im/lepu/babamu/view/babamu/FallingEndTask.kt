/*
 * Runnable that stops the falling-flower animation, but only while its popup window is still
 * showing and a FallingView was given.
 */
package im.lepu.babamu.view.babamu

import android.widget.PopupWindow
import im.lepu.babamu.view.widget.fall.FallingView

class FallingEndTask(var popupWindow: PopupWindow?, var fallingView: FallingView?) : Runnable {

    override fun run() {

        // 结束红花飘落
        if (popupWindow != null && popupWindow!!.isShowing && fallingView != null) {

            fallingView!!.end()
        }
    }
}
