/*
 * Click listener that dismisses the given popup window, which must be non-null when clicked.
 */
package im.lepu.babamu.view.babamu

import android.view.View
import android.widget.PopupWindow

class GradePopDismissListener(var popupWindow: PopupWindow?) : View.OnClickListener {

    override fun onClick(v: View?) {
        popupWindow!!.dismiss()
    }
}
