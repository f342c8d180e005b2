// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/** Shows a short toast with this text. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
