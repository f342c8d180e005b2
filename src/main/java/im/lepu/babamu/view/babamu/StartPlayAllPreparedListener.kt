/*
 * Starts whole-book playback once the activity's player is prepared, resetting timer and recording
 * state, then polls progress into PlayProgressConsumer every 500 ms.
 */
package im.lepu.babamu.view.babamu

import android.media.MediaPlayer
import android.widget.SeekBar
import im.lepu.babamu.util.bindThreadAndLifeCycle
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class StartPlayAllPreparedListener(val activity: ReadPictureBookActivity, val progressBar: SeekBar?) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mp: MediaPlayer) {
        if (activity.countDownTimerForAudio != null) {
            activity.countDownTimerForAudio!!.cancel()
        }

        // Playback takes over, so a recording in progress is stopped first.
        if (activity.isRecording) {
            activity.stopRecord(true)
        }

        activity.mediaPlayer!!.start()

        activity.isAllReading = true
        activity.isAllReadingPause = false

        // The seek bar's range is set to the track length in milliseconds; a null bar skips this
        // step.
        if (progressBar != null) {
            progressBar.max = activity.mediaPlayer?.duration!!
        }

        // Poll playback progress every 500 ms
        Observable.interval(500L, TimeUnit.MILLISECONDS)
                .bindThreadAndLifeCycle(activity)
                .subscribe(PlayProgressConsumer(activity, progressBar))
    }
}
