/*
 * Media info listener that ignores every event and always returns false.
 */
package im.lepu.babamu.view.babamu

import android.media.MediaPlayer

object PlayAllInfoListener : MediaPlayer.OnInfoListener {

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return false
    }
}
