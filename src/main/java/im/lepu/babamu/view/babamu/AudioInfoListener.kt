/*
 * Stateless listener that reports every MediaPlayer info event as unhandled by returning false.
 */
package im.lepu.babamu.view.babamu

import android.media.MediaPlayer

object AudioInfoListener : MediaPlayer.OnInfoListener {

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return false
    }
}
