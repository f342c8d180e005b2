/*
 * Shows a label-and-value row with an optional trailing "more" icon, configured from XML and
 * adjustable later through properties. Each property setter writes its value into the inflated
 * views, and the init block assigns those properties from attributes. Because the property
 * initializers above the init block run first and set their fields without calling the setters,
 * only the init block's assignments reach the views. Inflation must come first in init, since
 * every setter touches the child views.
 */
package im.lepu.babamu.view.widget

import android.content.Context
import android.content.res.TypedArray
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import im.lepu.babamu.R
import kotlinx.android.synthetic.main.view_text_more_item.view.*

class TextAndMoreItemView(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {

    // Paired with setContent below; the JVM name keeps the two setter signatures from colliding.
    @set:JvmName("assignContent")
    var content: String? = null
        set(value) {
            field = value
            contentTV.text = value
        }
    fun setContent(content: String?) { this.content = content }

    @set:JvmName("assignContentHint")
    var contentHint: String? = null
        set(value) {
            field = value
            contentTV.hint = value
        }
    fun setContentHint(contentHint: String?) { this.contentHint = contentHint }

    var title: String? = null
        set(value) {
            field = value
            titleTV.text = value
        }
    var titleHint: String? = null
        set(value) {
            field = value
            titleTV.hint = value
        }

    var contentTextColor: Int = resources.getColor(R.color.colorText)
        set(value) {
            field = value
            contentTV.setTextColor(value)
        }

    // Only 0 selects left alignment; any other value, for example 2, falls to the right branch.
    var contentGravity: Int = 1 // 0左对齐，1右对齐
        set(value) {
            field = value
            if (value == 0) {
                contentTV.gravity = Gravity.LEFT or Gravity.CENTER
            } else {
                contentTV.gravity = Gravity.RIGHT or Gravity.CENTER
            }
        }

    @set:JvmName("assignHasMoreIcon")
    var hasMoreIcon: Boolean = true
        set(value) {
            field = value
            if (!value) {
                moreIcon.visibility = View.GONE
            } else {
                moreIcon.visibility = View.VISIBLE
            }
        }
    fun setHasMoreIcon(hasMoreIcon: Boolean) { this.hasMoreIcon = hasMoreIcon }

    // -1 means no width was given, so the title keeps the ems set in the layout.
    private var titleEMS: Int = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.view_text_more_item, this, true)

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TextAndMoreItemView)
        title = typedArray.getString(R.styleable.TextAndMoreItemView_mTitle)
        titleHint = typedArray.getString(R.styleable.TextAndMoreItemView_mTitleHint)
        content = typedArray.getString(R.styleable.TextAndMoreItemView_mContent)
        contentHint = typedArray.getString(R.styleable.TextAndMoreItemView_mContentHint)
        contentTextColor = typedArray.getColor(R.styleable.TextAndMoreItemView_mContentColor, resources.getColor(R.color.colorText))
        // Defaults of 1 and true give right-aligned content and a visible icon when the attributes
        // are absent.
        contentGravity = typedArray.getInt(R.styleable.TextAndMoreItemView_mContentGravity, 1)
        hasMoreIcon = typedArray.getBoolean(R.styleable.TextAndMoreItemView_mHasMoreIcon, true)
        titleEMS = typedArray.getInt(R.styleable.TextAndMoreItemView_mTitleEMS, -1)

        typedArray.recycle()

        // These lines write the same values the property setters above already applied.
        titleTV.text = title
        titleTV.hint = titleHint
        // For example, mTitleEMS of 4 fixes the title width at four ems, which lines up values
        // across stacked rows.
        if (titleEMS != -1) {
            titleTV.setEms(titleEMS)
        }
        contentTV.text = content
        contentTV.hint = contentHint
        contentTV.setTextColor(contentTextColor)

        if (contentGravity == 0) {
            contentTV.gravity = Gravity.LEFT or Gravity.CENTER
        } else {
            contentTV.gravity = Gravity.RIGHT or Gravity.CENTER
        }

        if (!hasMoreIcon) {
            moreIcon.visibility = View.GONE
        } else {
            moreIcon.visibility = View.VISIBLE
        }
    }
}
