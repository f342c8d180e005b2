/*
 * Shows a title bar with left and right text buttons, styled from XML attributes with fallback
 * colours and labels. The left button runs onLeftClickCallback, which by default finishes the
 * hosting activity; the right button runs onRightClickCallback when one is set. Init blocks and
 * property initializers run top to bottom, so the listeners set in the first block are attached
 * before the callbacks they read are assigned, which is fine because each is read only when a
 * click happens.
 */
package im.lepu.babamu.view.widget

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import im.lepu.babamu.R
import kotlinx.android.synthetic.main.action_bar_text.view.*

class TextActionBar(context: Context, attrs: AttributeSet?): RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.action_bar_text, this, true)

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TextActionBar)
        val title = typedArray.getString(R.styleable.TextActionBar_mTitleText)
        // Each colour falls back to a resource colour when the attribute is absent.
        val titleTextColor = typedArray.getColor(R.styleable.TextActionBar_mTitleTextColor, ContextCompat.getColor(context, R.color.colorText))
        val leftText = typedArray.getString(R.styleable.TextActionBar_mLeftText)
        val leftTextColor = typedArray.getColor(R.styleable.TextActionBar_mLeftTextColor, ContextCompat.getColor(context, R.color.colorText))
        val rightText = typedArray.getString(R.styleable.TextActionBar_mRightText)
        val rightTextColor = typedArray.getColor(R.styleable.TextActionBar_mRightTextColor, ContextCompat.getColor(context, R.color.colorText))
        val bgColor = typedArray.getColor(R.styleable.TextActionBar_mBackgroundC, ContextCompat.getColor(context, R.color.colorActionBar))

        typedArray.recycle()

        container.setBackgroundColor(bgColor)

        actionTitle.text = title
        actionTitle.setTextColor(titleTextColor)

        // Missing label attributes fall back to fixed Chinese labels, so both buttons always show
        // text.
        actionLeft.text = leftText ?: "取消"
        actionLeft.setTextColor(leftTextColor)

        actionRight.text = rightText ?: "保存"
        actionRight.setTextColor(rightTextColor)


        actionLeft.setOnClickListener {
            onLeftClickCallback()

        }

        actionRight.setOnClickListener {
            // Safe call makes the right button do nothing until a callback is set.
            onRightClickCallback?.invoke()
        }
    }

    // The initializer sets the field directly without calling the setter, so the label from the
    // XML stays on screen while this property reads null until it is assigned.
    var rightText: String? = null
        set(value) {
            field = value
            actionRight.setText(value)
        }

    fun setTitle(title: String) {
        actionTitle.text = title
    }

    @set:JvmName("assignOnRightClickCallback")
    var onRightClickCallback: (() -> Unit)? = null
    fun setOnRightClickCallback(callback: () -> Unit) { onRightClickCallback = callback }

    // lateinit is safe here because the init block below assigns it during construction, before
    // any click can fire.
    lateinit var onLeftClickCallback: () -> Unit

    init {
        onLeftClickCallback = {
            val activity = context as? Activity
            activity?.finish()
        }
    }
}
