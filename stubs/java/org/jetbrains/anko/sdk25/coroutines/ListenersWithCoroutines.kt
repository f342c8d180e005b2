// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

/** Runs the handler when the view is clicked. */
fun View.onClick(handler: (v: View?) -> Unit) {
    // The handler runs directly on the click here, while Anko launches it as a coroutine.
    setOnClickListener { v -> handler(v) }
}
