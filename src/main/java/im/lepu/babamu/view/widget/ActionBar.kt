/*
 * Builds a title bar by inflating its layout into this RelativeLayout and then applying styled XML
 * attributes: title text and color, background color, icon padding, an optional right text and up
 * to three icons. Each control's click goes through a callback property that is read when the
 * click happens, so assigning a callback later still takes effect. The left callback defaults to
 * finishing the hosting Activity when the context is one, and the others do nothing until set.
 * Explicit setX functions and the renamed property setters write the same properties.
 */
package im.lepu.babamu.view.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.lepu.babamu.R

class ActionBar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    init {
        // Inflation with attachToRoot true must come first, because every findViewById below only
        // finds the child views once they are attached here.
        LayoutInflater.from(context).inflate(R.layout.action_bar, this, true)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaBaMuActionBar)
        val title = typedArray.getString(R.styleable.BaBaMuActionBar_barTitle)
        val rightTitle = typedArray.getString(R.styleable.BaBaMuActionBar_barRightText)
        val backDrawable = typedArray.getDrawable(R.styleable.BaBaMuActionBar_barLeftIcon)
        val rightDrawable = typedArray.getDrawable(R.styleable.BaBaMuActionBar_barRightIcon)
        val toLeftRightDrawable = typedArray.getDrawable(R.styleable.BaBaMuActionBar_barToLeftRightIcon)
        // Missing color attributes fall back to the colorText and colorActionBar resources.
        val color = typedArray.getColor(R.styleable.BaBaMuActionBar_barTitleColor, resources.getColor(R.color.colorText))
        val bgColor = typedArray.getColor(R.styleable.BaBaMuActionBar_barBackground, resources.getColor(R.color.colorActionBar))
        // Without barIconPadding, the left icon's own left padding becomes the default, so all
        // three icons get that value on every side.
        val padding = typedArray.getDimension(R.styleable.BaBaMuActionBar_barIconPadding, findViewById<ImageView>(R.id.actionLeft).paddingLeft.toFloat()).toInt()
        // Every attribute is read before recycling, since the TypedArray must not be used
        // afterwards.
        typedArray.recycle()
        findViewById<RelativeLayout>(R.id.container).setBackgroundColor(bgColor)
        findViewById<TextView>(R.id.actionTitle).text = title
        findViewById<TextView>(R.id.actionTitle).setTextColor(color)
        findViewById<ImageView>(R.id.actionLeft).setPadding(padding, padding, padding, padding)
        findViewById<ImageView>(R.id.actionRight).setPadding(padding, padding, padding, padding)
        findViewById<ImageView>(R.id.toLeftActionRight).setPadding(padding, padding, padding, padding)

        // The right text view is only touched when barRightText is given; otherwise it keeps its
        // visibility from the layout.
        if (rightTitle != null) {
            findViewById<TextView>(R.id.actionRightTv).text = rightTitle
            findViewById<TextView>(R.id.actionRightTv).visibility = View.VISIBLE
        }

        if (backDrawable != null) {
            findViewById<ImageView>(R.id.actionLeft).setImageDrawable(backDrawable)
        } else {
            // With no barLeftIcon the back button is hidden with INVISIBLE, so it still takes up
            // its space.
            findViewById<ImageView>(R.id.actionLeft).visibility = View.INVISIBLE
        }

        if (rightDrawable != null) {
            findViewById<ImageView>(R.id.actionRight).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.actionRight).setImageDrawable(rightDrawable)
        }

        if (toLeftRightDrawable != null) {
            findViewById<ImageView>(R.id.toLeftActionRight).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(toLeftRightDrawable)
        }

        // These lambdas read the callback properties at click time; those properties are declared
        // below and initialized after this block, but before any click can arrive.
        findViewById<ImageView>(R.id.actionLeft).setOnClickListener { onLeftClickCallback.invoke() }
        findViewById<ImageView>(R.id.actionRight).setOnClickListener { onRightClickCallback?.invoke() }
        findViewById<ImageView>(R.id.toLeftActionRight).setOnClickListener { onToLeftRightClickCallback?.invoke() }
        findViewById<TextView>(R.id.actionRightTv).setOnClickListener { onRightTvClickCallback?.invoke() }

    }

    /**
     * Renaming the generated setter keeps it from clashing on the JVM with setOnLeftClickCallback,
     * which takes the same function type.
     */
    @set:JvmName("assignOnLeftClickCallback")
    var onLeftClickCallback: () -> Unit = { (context as? Activity)?.finish() }
    @set:JvmName("assignOnRightClickCallback")
    var onRightClickCallback: (() -> Unit)? = null
    @set:JvmName("assignOnToLeftRightClickCallback")
    var onToLeftRightClickCallback: (() -> Unit)? = null
    @set:JvmName("assignOnRightTvClickCallback")
    var onRightTvClickCallback: (() -> Unit)? = null

    fun setOnLeftClickCallback(callback: () -> Unit) { onLeftClickCallback = callback }
    fun setOnRightClickCallback(callback: () -> Unit) { onRightClickCallback = callback }
    fun setOnToLeftRightClickCallback(callback: () -> Unit) { onToLeftRightClickCallback = callback }
    fun setOnRightTvClickCallback(callback: () -> Unit) { onRightTvClickCallback = callback }

    /**
     * Assigning stores the value and shows it, with null displayed as empty text.
     */
    @set:JvmName("assignTitle")
    var title: String? = null
        set(value) {
            field = value
            setTitle(value.orEmpty())
        }

    /**
     * Changes only the displayed text, so the title property keeps its previous value.
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.actionTitle).text = title
    }

    /**
     * INVISIBLE hides the right icon but keeps its space in the layout.
     */
    fun hideRightIconVisibility() {
        findViewById<ImageView>(R.id.actionRight).visibility = View.INVISIBLE
    }

    fun showRightIconVisibility() {
        findViewById<ImageView>(R.id.actionRight).visibility = View.VISIBLE
    }
}
