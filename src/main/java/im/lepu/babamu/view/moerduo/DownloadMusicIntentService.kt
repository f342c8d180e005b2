/*
 * Downloads the Music passed under the "Music" extra and reports the outcome on RxBus as an
 * MPDownloadEvent. As an IntentService, it handles intents one at a time on a worker thread.
 */
package im.lepu.babamu.view.moerduo

import android.app.IntentService
import android.content.Intent
import im.lepu.babamu.bean.Music
import im.lepu.babamu.event.DownloadState
import im.lepu.babamu.event.MPDownloadEvent
import im.lepu.babamu.util.DownloadUtil
import im.lepu.babamu.util.RxBus

class DownloadMusicIntentService : IntentService("DownloadMusicIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        intent?.apply {
            val music = getParcelableExtra<Music>("Music")
            // An intent with no Music or with a blank file is dropped without sending any event.
            if (music != null && music.file.isNotBlank()) {
                // Success sends SUCCESS, and failure sends FAILED before printing the cause if
                // there is one.
                DownloadUtil.downloadMusic(
                    this@DownloadMusicIntentService, music,
                    onSuccess = {
                        RxBus.send(MPDownloadEvent(music, DownloadState.SUCCESS))
                    },
                    onFailed = {
                        RxBus.send(MPDownloadEvent(music, DownloadState.FAILED))
                        it?.printStackTrace()
                    }
                )
            }
        }
    }
}
