/*
 * Plays a music list from the local database through one MediaPlayer kept in the companion object,
 * so every instance of the service shares the player, audio focus flags, sleep timer and the
 * binder stored in serviceBinder. onBind loads the list, then either starts a track or resumes the
 * one saved in the current-play table. playMusic chooses a cached file or the network URL and may
 * ask through MPPrompt4GEvent before preparing. The prepared listener seeks to the saved progress
 * and starts. Progress reaches MoErDuoPreference every 500 ms while playing and on each pause, and
 * all state changes are published on RxBus.
 */
package im.lepu.babamu.view.moerduo

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import im.lepu.babamu.bean.Music
import im.lepu.babamu.bean.MusicIDRequest
import im.lepu.babamu.event.MPBufferEvent
import im.lepu.babamu.event.MPCurrentMusicEvent
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.MPProgressEvent
import im.lepu.babamu.event.MPPrompt4GEvent
import im.lepu.babamu.event.MPStopAudioEvent
import im.lepu.babamu.event.MPTotalDurationEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.database
import im.lepu.babamu.util.getMoErDuoDir
import im.lepu.babamu.util.isConnectedNetWork
import im.lepu.babamu.util.isWifiConnected
import im.lepu.babamu.util.logE
import im.lepu.babamu.util.toast
import im.lepu.babamu.util.TABLE_NAME_CURRENT_PLAY
import im.lepu.babamu.util.TABLE_NAME_MUSIC
import im.lepu.babamu.view.MainActivity
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

class AudioService : Service(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Refilled from TABLE_NAME_MUSIC in cursor order on each bind. currentMusicIndex indexes it,
     * and every lookup such as playList[currentMusicIndex] needs the list to hold that index.
     */
    private var playList = arrayListOf<Music>()
    private var currentMusicIndex = 0
    /**
     * The RxBus subscription and the progress ticker; both are disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    private var progressDisposable: Disposable? = null

    /**
     * A transient loss pauses and records whether playback was running. A gain resumes only after
     * such a transient pause that interrupted playback. A permanent loss pauses without arming a
     * resume.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Example: while playing, pause() saves the position, say 42000 ms, and isWillPlay
            // becomes true; on AUDIOFOCUS_GAIN the player seeks to 42000 and starts again.
            AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (mediaPlayer.isPlaying) {
                    serviceBinder?.pause()
                    isWillPlay = true
                    isPauseByFocusLossTransient = true
                } else {
                    isWillPlay = false
                }
                focused = false
            }
            AUDIOFOCUS_GAIN -> {
                focused = true
                if (isPauseByFocusLossTransient) {
                    if (isWillPlay) {
                        mediaPlayer.setVolume(1f, 1f)
                        mediaPlayer.seekTo(MoErDuoPreference[this].currentProgress)
                        mediaPlayer.start()
                        RxBus.send(MPTotalDurationEvent(mediaPlayer.duration))
                        changeState(STATE.PLAYING)
                    }
                }
            }
            AUDIOFOCUS_LOSS -> {
                if (mediaPlayer.isPlaying) {
                    serviceBinder?.pause()
                }
                focused = false
            }
        }
    }


    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter().also {
            it.addAction("com.im.babamu.action.stopaudio")
        }
        registerReceiver(stopAudioReceiver, intentFilter)
        // the binder the receiver, the bus and focus changes use must be this instance's (made in onBind)
        serviceBinder = null
        // Runs changeState(PAUSED) even when no binder exists yet, in which case the player itself
        // is not paused.
        disposable = RxBus.toObservable().subscribe {
            if (it is MPStopAudioEvent) {
                serviceBinder?.pause()
                changeState(STATE.PAUSED)
            }
        }

        audioManager = getSystemService(Service.AUDIO_SERVICE) as AudioManager
        // interval emits on RxJava's computation scheduler, so the player is polled off the main
        // thread; saved progress lags the real position by at most about 500 ms.
        progressDisposable = Observable.interval(500, TimeUnit.MILLISECONDS).subscribe {
            if (mediaPlayer.isPlaying) {
                RxBus.send(MPProgressEvent(mediaPlayer.currentPosition))
                MoErDuoPreference[this].currentProgress = mediaPlayer.currentPosition
            }
        }

        // Seeking before start makes a new track begin at 0, because playMusic resets progress,
        // and a resumed one begin where it stopped. If focus is refused the player stays prepared
        // and the state stays PREPARING.
        mediaPlayer.setOnPreparedListener {
            if (focused) {
                mediaPlayer.seekTo(MoErDuoPreference[this].currentProgress)
                it.start()
                RxBus.send(MPTotalDurationEvent(it.duration))
                changeState(STATE.PLAYING)
            } else {
                val result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                if (result == AUDIOFOCUS_REQUEST_GRANTED) {
                    focused = true
                    mediaPlayer.seekTo(MoErDuoPreference[this].currentProgress)
                    RxBus.send(MPTotalDurationEvent(it.duration))
                    it.start()
                    changeState(STATE.PLAYING)
                }
            }
        }
        mediaPlayer.setOnBufferingUpdateListener { _, percent ->
            logE(percent)
            // Buffering percent becomes a fraction, e.g. 45 becomes 0.45.
            RxBus.send(MPBufferEvent(percent / 100.0))
        }

        // Mode 1 replays the current track. Mode 2 wraps from the last index back to 0. Any other
        // mode stops after the track ends, paused, so that play starts it again.
        mediaPlayer.setOnCompletionListener {
            // Reset first so whichever track is prepared next starts from 0.
            MoErDuoPreference[this].currentProgress = 0
            when (MoErDuoPreference[this].playMode) {
                // repeat the current track
                PLAY_MODE_ONE -> {
                    playMusic(playList[currentMusicIndex])
                }
                // loop over the whole list
                PLAY_MODE_CYCLING -> {
                    if (currentMusicIndex == playList.size - 1) {
                        currentMusicIndex = 0
                        playMusic(playList[currentMusicIndex])
                    } else {
                        // Goes through the stored binder, so nothing advances when serviceBinder
                        // is null.
                        serviceBinder?.nextMusic()
                    }
                }
                else -> changeState(STATE.PAUSED)
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        mediaPlayer.setOnErrorListener { _, what, extra ->
            logE("无法播放该文件ERR:[$what][$extra]")
            true
        }
    }

    var stopAudioReceiver = StopAudioReceiver()

    /**
     * A nested, not inner, class, so it reaches the service only through the companion's
     * serviceBinder and does nothing before onBind has set it.
     */
    class StopAudioReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            serviceBinder?.pause()
        }

    }

    /**
     * Takes one of three paths. With isSingle it clears the playlist id. With a non-zero playlist
     * id that differs from the stored one, it stores that id. Both of these play the track at
     * currentMusicIndex. Otherwise it resumes the saved current track.
     */
    override fun onBind(intent: Intent): IBinder? {
        playList.clear()
        // The column order matches the Music constructor arguments.
        database.readableDatabase.query(TABLE_NAME_MUSIC, arrayOf("musicId", "name", "cover", "file", "lyricFile", "isFavorite"), null, null, null, null, null, null).let {
            while (it.moveToNext()) {
                val musicId = it.getInt(0)
                val name = it.getString(1)
                val cover = it.getString(2)
                val file = it.getString(3)
                val lyricFile = it.getString(4)
                val isFavorite = it.getInt(5)
                playList.add(Music(musicId, name, cover, file, lyricFile, isFavorite))
            }
            it.close()
        }
        if (intent.getBooleanExtra("isSingle", false)) {
            MoErDuoPreference[this].currentPlayListID = 0
            playMusic(playList[currentMusicIndex])
        } else {
            val playListID = intent.getIntExtra("PlayListID", 0)
            if (playListID != 0 && playListID != MoErDuoPreference[this].currentPlayListID) {
                MoErDuoPreference[this].currentPlayListID = playListID
                playMusic(playList[currentMusicIndex])
            } else {
                try {
                    // Reads columns by position, so the table's column order must match the insert
                    // in playMusic. An empty table makes the cursor reads throw, which lands in
                    // the catch and falls back to playing the track at currentMusicIndex.
                    database.use {
                        select(TABLE_NAME_CURRENT_PLAY).exec {
                            moveToFirst()
                            Music(getInt(0), getString(1), getString(2), getString(3), getString(4), getInt(5))
                        }
                    }?.let {
                        // next, previous, favourite and download go on from the resumed song
                        currentMusicIndex = MoErDuoPreference[this].currentPlayIndex
                        RxBus.send(MPCurrentMusicEvent(it))
                        // The stored file field is used here even when a cached copy exists.
                        if (!mediaPlayer.isPlaying) {
                            logE("Continue...")
                            mediaPlayer.reset()
                            mediaPlayer.setDataSource(it.file)
                            // && binds tighter than ||, so a null flag prompts even on Wi-Fi,
                            // while true prompts only off Wi-Fi. playMusic instead skips the
                            // prompt whenever Wi-Fi is connected.
                            if (MainActivity.needPrompt4G == null || MainActivity.needPrompt4G == true && !isWifiConnected()) {
                                // The first callback prepares playback; the second does nothing.
                                RxBus.send(MPPrompt4GEvent({
                                    changeState(STATE.PREPARING)
                                    mediaPlayer.prepareAsync()
                                }, {}))
                            } else {
                                changeState(STATE.PREPARING)
                                mediaPlayer.prepareAsync()
                            }
                        } else {
                            // Already playing: only the duration is re-sent so a newly bound
                            // screen can show it.
                            RxBus.send(MPTotalDurationEvent(mediaPlayer.duration))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    MoErDuoPreference[this].currentPlayListID = playListID
                    playMusic(playList[currentMusicIndex])
                }
            }
        }
        // Set once after onCreate cleared it, so the receiver, bus handler and focus code reach a
        // binder of this instance.
        if (serviceBinder == null) {
            synchronized(AudioServiceBinder::class.java) {
                serviceBinder = AudioServiceBinder()
            }
        }

        // A different binder object from the stored one, but as an inner instance of the same
        // service it acts on the same player and list.
        return AudioServiceBinder()
    }

    /**
     * Clears progress and sends duration 0 before the reset so listeners drop the old track's
     * values.
     */
    private fun playMusic(music: Music) {
        MoErDuoPreference[this].currentProgress = 0
        RxBus.send(MPTotalDurationEvent(0))
        RxBus.send(MPCurrentMusicEvent(music))
        mediaPlayer.reset()

        val file = music.file
        // The text after the last dot, e.g. file ".../song.mp3" with id 7 and name "Rain" is
        // looked up in the cache as "7-Rain.mp3". With no dot, lastIndexOf gives -1 and the whole
        // path is used.
        val ext = file.substring(music.file.lastIndexOf(".") + 1)

        val cacheMusic = getMoErDuoDir().listFiles().find {
            it.name == "${music.musicId}-${music.name}.${ext}"
        }
        if (cacheMusic != null) {
            mediaPlayer.setDataSource(cacheMusic.path)
        } else if (isConnectedNetWork()) {
            mediaPlayer.setDataSource(music.file)
        } else {
            // Returning here skips the server report and the current-play record, and leaves the
            // player reset with the state unchanged.
            toast("没有网络连接")
            return
        }
        if (isWifiConnected()) {
            changeState(STATE.PREPARING)
            mediaPlayer.prepareAsync()
        } else {
            // Off Wi-Fi the prompt is shown unless needPrompt4G is false.
            if (MainActivity.needPrompt4G == null || MainActivity.needPrompt4G == true) {
                RxBus.send(MPPrompt4GEvent({
                    changeState(STATE.PREPARING)
                    mediaPlayer.prepareAsync()
                }, {}))
            } else {
                changeState(STATE.PREPARING)
                mediaPlayer.prepareAsync()
            }
        }

        // Reported only when a user token exists. The request runs on the io scheduler, and its
        // result is ignored apart from printing errors.
        PreferenceUtil.getUserInfo()?.token?.let {
            ServiceManager.moErDuoService.playMusic(MusicIDRequest(it, music.musicId))
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    it.printStackTrace()
                })
        }

        // Delete then insert keeps exactly one row, which onBind's resume path reads together with
        // currentPlayIndex. Inside use, `this` is the database, hence this@AudioService.
        database.use {
            delete(TABLE_NAME_CURRENT_PLAY)
            insert(TABLE_NAME_CURRENT_PLAY, "musicId" to music.musicId, "name" to music.name, "cover" to music.cover, "file" to music.file, "lyricFile" to music.lyricFile, "isFavorite" to music.isFavorite)
            MoErDuoPreference[this@AudioService].currentPlayIndex = currentMusicIndex
        }
    }

    /**
     * The player, timer and focus flags live in the companion and are left as they are here.
     */
    override fun onDestroy() {
        super.onDestroy()
        logE("OnDestroy")
        unregisterReceiver(stopAudioReceiver)
        // the next instance subscribes its own
        disposable?.dispose()
        progressDisposable?.dispose()
    }

    /**
     * Stores the state in the companion, where seekToAndPlay reads it.
     */
    fun changeState(state: STATE) {
        RxBus.send(MPPlayerStateEvent(state))
        AudioService.state = state
    }

    /**
     * Lives for the whole process, so a recreated service keeps using the same MediaPlayer and
     * Timer. The Timer runs its tasks on its own background thread.
     */
    companion object {
        private var serviceBinder: AudioServiceBinder? = null
        private var timerTips: String? = null
        private var timer = Timer()
        private var timerTask: TimerTask? = null
        private var state: STATE = STATE.IDLE
        private var mediaPlayer: MediaPlayer = MediaPlayer()

        /**
         * isWillPlay and isPauseByFocusLossTransient are read only by onAudioFocusChange; focused
         * is set true on a grant and false on any loss.
         */
        private var isWillPlay: Boolean = false
        private var isPauseByFocusLossTransient: Boolean = false
        /**
         * Assigned in onCreate, so it must run before any focus request.
         */
        private lateinit var audioManager: AudioManager
        private var focused: Boolean = false
    }

    inner class AudioServiceBinder : Binder() {

        /**
         * Only a paused player (paused by pause, the sleep timer or the end of a song) seeks to pos.
         * Otherwise pos is ignored and the player is re-prepared. The prepared listener then seeks to
         * the stored progress. prepareAsync throws IllegalStateException when the player is not in a
         * preparable state.
         */
        fun seekToAndPlay(pos: Int) {
            // If the focus request is refused nothing happens and the state stays PAUSED or
            // TIMER_DONE.
            if (state == STATE.PAUSED || state == STATE.TIMER_DONE) {
                if (!focused) {
                    val result = audioManager.requestAudioFocus(this@AudioService, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    if (result == AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer.seekTo(pos)
                        mediaPlayer.start()
                        changeState(STATE.PLAYING)
                    }
                } else {
                    mediaPlayer.seekTo(pos)
                    mediaPlayer.start()
                    changeState(STATE.PLAYING)
                }
            } else {
                try {
                    mediaPlayer.prepareAsync()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
                changeState(STATE.PREPARING)
            }
        }

        /**
         * Seeks and starts without requesting audio focus or checking the current state.
         */
        fun seekBarTrack(pos: Int) {
            mediaPlayer.seekTo(pos)
            mediaPlayer.start()
            changeState(STATE.PLAYING)
        }

        // 暂停播放音乐
        fun pause() {
            // Saved before pausing so a later prepare or focus gain resumes from here.
            MoErDuoPreference(this@AudioService).currentProgress = mediaPlayer.currentPosition
            mediaPlayer.pause()
            changeState(STATE.PAUSED)
        }

        /**
         * At the last index this does nothing, e.g. size 5 and index 4 stays on 4. Wrapping to 0
         * happens only in the completion listener.
         */
        fun nextMusic() {
            if (currentMusicIndex < playList.size - 1) {
                currentMusicIndex += 1
                playMusic(playList[currentMusicIndex])
            }
        }

        /**
         * At index 0 it stays at 0 and restarts the first track from the beginning.
         */
        fun preMusic() {
            currentMusicIndex -= 1
            if (currentMusicIndex < 0) {
                currentMusicIndex = 0
            }
            playMusic(playList[currentMusicIndex])
        }

        /**
         * The index must lie within playList; it is stored before the lookup.
         */
        fun playWithIndex(index: Int) {
            currentMusicIndex = index
            playMusic(playList[currentMusicIndex])
        }

        /**
         * Requires a non-empty list with a valid currentMusicIndex.
         */
        val currentMusic: Music get() {
            return playList[currentMusicIndex]
        }

        fun getCurrentPosition(): Int {
            return mediaPlayer.currentPosition
        }

        val isPlaying: Boolean get() {
            return mediaPlayer.isPlaying
        }

        /**
         * Any pending task is cancelled first, so only one sleep timer is active. A value of 0
         * just cancels it, but tips are still stored. Example: 1800000 pauses playback after 30
         * minutes on the Timer thread.
         */
        fun setTimer(mills: Long, tips: String) {
            timerTips = tips
            timerTask?.cancel()
            timer.purge()
            if (mills != 0L) {
                timerTask = object : TimerTask() {
                    override fun run() {
                        MoErDuoPreference(this@AudioService).currentProgress = mediaPlayer.currentPosition
                        mediaPlayer.pause()
                        changeState(STATE.TIMER_DONE)
                        // Resets the text to the same default that getTimerTips returns.
                        timerTips = "定时"
                    }
                }
                timer.schedule(timerTask, mills)
            }
        }

        /**
         * Falls back to the default text while no timer text is stored.
         */
        fun getTimerTips() = timerTips ?: "定时"

        /**
         * Starts the download service for the current track rather than binding to it.
         */
        fun download() {
            val downloadIntent = Intent(this@AudioService, DownloadMusicIntentService::class.java)
            downloadIntent.putExtra("Music", playList[currentMusicIndex])
            startService(downloadIntent)
        }
    }
}
