/*
 * Consumes timer ticks, ignoring their value. It copies the media player's current position into
 * the seek bar while the activity's isAllReading flag is set and audio is playing.
 */
package im.lepu.babamu.view.babamu

import android.widget.SeekBar
import io.reactivex.functions.Consumer

class PlayProgressConsumer(private val activity: ReadPictureBookActivity, private val progressBar: SeekBar?)
    : Consumer<Long> {

    override fun accept(tick: Long?) {

        if (activity.isAllReading && activity.mediaPlayer?.isPlaying!! && progressBar != null) {
            progressBar.progress = activity.mediaPlayer!!.currentPosition
        }
    }
}
