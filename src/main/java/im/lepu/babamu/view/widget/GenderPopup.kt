/*
 * Builds a popup as wide as the screen that offers male, female and cancel choices. show calls
 * setBackAlpha(0.65f) on the activity and anchors the popup to the bottom of that activity's decor
 * view. A choice runs its constructor callback and then dismisses; cancel only dismisses. The
 * popup is focusable and outside-touchable, with an empty ColorDrawable as its background.
 */
package im.lepu.babamu.view.widget

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import im.lepu.babamu.R
import im.lepu.babamu.util.setBackAlpha

class GenderPopup(val context: Context, private var onMaleClick: () -> Unit, private var onFemaleClick: () -> Unit) : PopupWindow() {

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.popup_choice_gender, null)
        // All three buttons share one handler, which branches on the clicked view's id.
        contentView.findViewById<TextView>(R.id.male).setOnClickListener { onClick(it) }
        contentView.findViewById<TextView>(R.id.female).setOnClickListener { onClick(it) }
        contentView.findViewById<TextView>(R.id.cancel).setOnClickListener { onClick(it) }
        setContentView(contentView)
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val point = Point()
        // The popup width is the default display's width in pixels, read through WindowManager.
        display.getSize(point)
        val screenWidth = point.x

        setWidth(screenWidth)
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
        isFocusable = true
        isOutsideTouchable = true
        // update applies the size and touch settings to the popup.
        update()

        setBackgroundDrawable(ColorDrawable())
        animationStyle = R.style.PopupWindowAnimation
    }

    fun show(activity: Activity) {
        activity.setBackAlpha(0.65f)
        showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * The callback runs before dismiss, so a callback that throws leaves the popup open.
     */
    private fun onClick(view: View) {
        when (view.id) {
            R.id.male -> {
                onMaleClick.invoke()
                dismiss()
            }
            R.id.female -> {
                onFemaleClick.invoke()
                dismiss()
            }
            R.id.cancel -> {
                dismiss()
            }
        }
    }
}
