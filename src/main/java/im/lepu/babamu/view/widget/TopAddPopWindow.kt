/*
 * Shows a small drop-down menu with two actions: add a friend, or scan a QR code once camera
 * permission is granted. Both actions start an activity for a result using request codes the
 * caller can override, so the host activity's result handling must match those codes. show dims
 * the activity and drops the menu just below an anchor view.
 */
package im.lepu.babamu.view.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioGroup
import com.tbruyelle.rxpermissions2.RxPermissions
import im.lepu.babamu.R
import im.lepu.babamu.util.setBackAlpha
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.discover.AddFriendActivity
import im.lepu.babamu.view.discover.QRScanActivity

/**
 * Default request codes; a caller passing other values must check for those instead in its
 * activity-result handling.
 */
const val addCode = 4641
const val scanCode = 545

class TopAddPopWindow(context: Activity, private val addRequestCode: Int = addCode, private val scanRequestCode: Int = scanCode): PopupWindow(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.add_pop_window, null)

        view.findViewById<LinearLayout>(R.id.addFriendButton).setOnClickListener {
            context.startActivityForResult(Intent(context, AddFriendActivity::class.java), addRequestCode)
            dismiss()
        }
        view.findViewById<LinearLayout>(R.id.scanButton).setOnClickListener {
            // The permission result arrives asynchronously; a grant opens the scanner, a denial
            // shows a toast instead.
            RxPermissions(context).request(android.Manifest.permission.CAMERA).subscribe {
                if (it) {
                    context.startActivityForResult(Intent(context, QRScanActivity::class.java), scanRequestCode)
                } else {
                    toast("扫描二维码需要访问相机的权限")
                }
            }
            // Dismissal runs at once, before the user answers the permission prompt.
            dismiss()
        }
        contentView = view

        // Both dimensions wrap the content, so the menu is only as large as its two rows.
        width = RadioGroup.LayoutParams.WRAP_CONTENT
        height = RadioGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        update()
        setBackgroundDrawable(ColorDrawable())
    }


    fun show(activity: Activity, view: View) {
        activity.setBackAlpha(0.65f)
        // The -16 y offset shifts the menu 16 pixels up, overlapping the anchor's bottom edge.
        showAsDropDown(view, 0, -16)
    }
}
