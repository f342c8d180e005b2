// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import org.jetbrains.anko.createIntent

/** Starts activity T from this fragment with these extras. */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(createIntent(requireActivity(), T::class.java, params))

/** Starts activity T for a result that comes back to this fragment's onActivityResult. */
inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(createIntent(requireActivity(), T::class.java, params), requestCode)
