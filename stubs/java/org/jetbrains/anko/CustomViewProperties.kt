// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("'backgroundResource' property does not have a getter")
    set(v) = setBackgroundResource(v)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("'imageResource' property does not have a getter")
    set(v) = setImageResource(v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("'textColorResource' property does not have a getter")
    set(colorId) = setTextColor(ContextCompat.getColor(context, colorId))
