/*
 * Shows lyrics in step with playback and lets the user seek by tapping a lyric line. After the
 * view is created it caches the host MediaPlayActivity and listens on RxBus until ON_DESTROY.
 * Progress events move the LrcView's time, and current-music events load a lyric file, either
 * downloaded or found locally. Seeking and resyncing go through the activity's audioServiceBinder,
 * so the host must be a MediaPlayActivity.
 */
package im.lepu.babamu.view.moerduo

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.event.MPCurrentMusicEvent
import im.lepu.babamu.event.MPProgressEvent
import im.lepu.babamu.event.SwitchCoverEvent
import im.lepu.babamu.util.DownloadUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.requireView
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.getMoErDuoDir
import java.io.File
import me.wcy.lrcview.LrcView

class LyricFragment : Fragment() {

    /**
     * Set in onViewCreated, so onHiddenChanged and the play-click listener depend on the view
     * having been created first.
     */
    private lateinit var parentActivity: MediaPlayActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lyric, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity.
        parentActivity = activity as MediaPlayActivity
        RxBus.toObservable()
            .bindThread()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe {
                when (it) {
                    is MPProgressEvent -> {
                        requireView().findViewById<LrcView>(R.id.lrcView).updateTime(it.progress)
                    }
                    is MPCurrentMusicEvent -> {
                        val currentMusic = it.music
                        if (currentMusic.lyricFile!!.toLowerCase().startsWith("http://")
                            || currentMusic.lyricFile!!.toLowerCase().startsWith("https://")
                        ) {
                            // Remote lyrics are fetched under the name "<musicId>-<name>" and
                            // loaded only on success, on the main thread while the page lives.
                            DownloadUtil.download(
                                currentMusic.lyricFile!!, "${currentMusic.musicId}-${currentMusic.name}",
                                onSuccess = {
                                    view?.post { view?.findViewById<LrcView>(R.id.lrcView)?.loadLrc(it) }
                                }
                            )
                        } else {
                            // Local lyrics are stored as "<musicId>-<name>.<ext>" in the MoErDuo directory
                            val ext = currentMusic.lyricFile!!.substring(currentMusic.lyricFile!!.lastIndexOf(".") + 1)
                            // For lyricFile "dir/a.lrc" with musicId 7 and name "Song", ext is
                            // "lrc" and the search looks for "7-Song.lrc". If no dot is present,
                            // the whole path becomes ext.
                            var file: File? = null
                            context?.let {context ->
                                file = getMoErDuoDir(context)?.listFiles()?.firstOrNull {
                                    it.name == "${currentMusic.musicId}-${currentMusic.name}.$ext"
                                }
                            }
                            // The file stays null when the context is gone, the directory is
                            // missing or no name matches, and then the LrcView keeps whatever it
                            // showed before.
                            file?.let {
                                requireView().findViewById<LrcView>(R.id.lrcView)?.loadLrc(it)
                            }
                        }
                    }
                }
            }
        // Tapping the lyrics asks for the same view switch as tapping the cover.
        requireView().findViewById<LrcView>(R.id.lrcView).setOnClickListener {
            RxBus.send(SwitchCoverEvent())
        }
        // The line's time is truncated to Int before being passed to seekBarTrack.
        requireView().findViewById<LrcView>(R.id.lrcView).setOnPlayClickListener { time ->
            parentActivity.audioServiceBinder.seekBarTrack(time.toInt())
            true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // On becoming visible, the lyrics jump to the player's current position instead of waiting
        // for the next MPProgressEvent.
        if (!hidden) {
            requireView().findViewById<LrcView>(R.id.lrcView).updateTime(parentActivity.audioServiceBinder.getCurrentPosition())
        }
    }
}
