package im.lepu.babamu.view.moerduo

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.lepu.babamu.R

/**
 * Sleep-timer choices of the player. All five buttons share one callback, which tells them apart
 * by view id (timer10, timer30, timer60, timerNo, timerCancel).
 */
class TimerBottomSheet : BottomSheetDialogFragment() {

    private var onClickCallback: View.OnClickListener? = null

    /**
     * Read in onViewCreated, so it must be set before the sheet is shown.
     */
    fun setOnClickCallback(callback: View.OnClickListener) {
        onClickCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_timer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arrayOf(R.id.timer10, R.id.timer30, R.id.timer60, R.id.timerNo, R.id.timerCancel).forEach {
            view.findViewById<View>(it).setOnClickListener(onClickCallback)
        }
    }
}
