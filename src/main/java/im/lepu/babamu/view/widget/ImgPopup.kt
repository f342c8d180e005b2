/*
 * Builds a bottom sheet offering camera, gallery or cancel, and routes the choice back to the
 * caller through the two lambdas given to the constructor. The constructor inflates the layout,
 * wires all three rows to one click handler and sizes the window. A caller then calls show, which
 * dims the activity and anchors the window to the bottom of its decor view.
 */
package im.lepu.babamu.view.widget

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import im.lepu.babamu.R
import im.lepu.babamu.util.setBackAlpha

class ImgPopup(val context: Context, private val openCamera: () -> Unit, private val openGallery: () -> Unit): PopupWindow() {
    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.popup_choice_avatar, null)

        view.findViewById<TextView>(R.id.camera).setOnClickListener{onClick(it)}
        view.findViewById<TextView>(R.id.gallery).setOnClickListener { onClick(it) }
        view.findViewById<TextView>(R.id.avatar_cancel).setOnClickListener{ onClick(it)}

        contentView = view
        // Width is the default display's full width in pixels, so the sheet spans the screen edge
        // to edge.
        val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)
        val width = point.x
        setWidth(width)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        // Focusable plus outside-touchable lets a tap outside the sheet close it.
        isFocusable = true
        isOutsideTouchable = true

        update()
        setBackgroundDrawable(ColorDrawable())
        animationStyle = R.style.PopupWindowAnimation

    }


    fun show(activity: Activity) {
        // setBackAlpha is called with 0.65 before the window appears.
        activity.setBackAlpha(0.65f)
        showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Each option runs its callback first and then dismisses; cancel only dismisses.
     */
    private fun onClick(view: View) {
        when (view.id) {
            com.luck.picture.lib.R.id.camera -> {
                openCamera()
                dismiss()
            }
            R.id.gallery -> {
                openGallery()
                dismiss()
            }
            R.id.avatar_cancel -> {
                dismiss()
            }
        }
    }
}
