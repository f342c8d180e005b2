/*
 * Shows a short custom toast from anywhere through the companion's show functions. The companion
 * keeps one lazily created instance bound to the application context. Each call stores the text
 * with setText, then builds a fresh Toast from the toast layout with createToast and shows it.
 */
package im.lepu.babamu.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import im.lepu.babamu.App
import im.lepu.babamu.R

class ToastUtils(internal var context: Context) {

    internal var toast: Toast? = null
    private lateinit var msg: String

    @SuppressLint("ShowToast")
    private fun createToast(): Toast {
        val view = View.inflate(context, R.layout.toast, null)
        val tvMsg = view.findViewById<TextView>(R.id.tv_msg)
        toast = Toast(context)
        toast!!.view = view
        toast!!.setGravity(Gravity.BOTTOM, 0, 250)
        toast!!.duration = Toast.LENGTH_SHORT
        tvMsg.text = msg
        return toast as Toast
    }

    fun show() {
        if (toast != null) {
            toast!!.show()
        }
    }

    fun setText(text: String) {
        this.msg = text
    }

    companion object {

        internal var instance: ToastUtils? = null

        fun show(resId: Int) {
            val msg = App.INSTANCE.getString(resId)
            show(msg)
        }

        fun show(msg: String) {
            if (instance == null) {
                instance = ToastUtils(App.INSTANCE)
            }
            instance!!.setText(msg)
            instance!!.createToast().show()
        }
    }
}
