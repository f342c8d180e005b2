/*
 * A bottom sheet dialog that inflates a share layout and sends clicks from its close icon and five
 * share rows to one listener set by the caller. The caller must set the listener and the hide flag
 * before the view is created, because onViewCreated reads both only once.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import im.lepu.babamu.R
import im.lepu.babamu.util.requireView

class ShareBottomSheet : BottomSheetDialogFragment() {
    /**
     * The JvmName on the setter stops the property's generated setter from clashing on the JVM
     * with setOnClickCallback below, which has the same signature; hideBabamu uses the same
     * pattern.
     */
    @set:JvmName("assignOnClickCallback") var onClickCallback: View.OnClickListener? = null
    fun setOnClickCallback(callback: View.OnClickListener?) { onClickCallback = callback }
    @set:JvmName("assignHideBabamu") var hideBabamu: Boolean = false
    fun setHideBabamu(hide: Boolean) { hideBabamu = hide }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the llbbm row is toggled. It stays in the click list below, but while it is GONE it
        // cannot be tapped.
        if (hideBabamu) {
            requireView().findViewById<LinearLayout>(R.id.llbbm).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llbbm).visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(onClickCallback)

        // The close icon and these five rows share one listener, so the clicked View is the only
        // thing that tells them apart. A null callback leaves them with no listener.
        arrayOf(
                requireView().findViewById<LinearLayout>(R.id.llbbm),
                requireView().findViewById<LinearLayout>(R.id.llwf),
                requireView().findViewById<LinearLayout>(R.id.llwc),
                requireView().findViewById<LinearLayout>(R.id.llsina),
                requireView().findViewById<LinearLayout>(R.id.llqq)
        ).forEach {
            it.setOnClickListener(onClickCallback)
        }
    }
}
