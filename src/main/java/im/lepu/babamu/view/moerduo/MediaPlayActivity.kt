/*
 * Drives the full-screen player for audio playing in a bound AudioService: it binds the service in
 * onCreate, sends user actions to the binder, and redraws controls from events the service posts
 * on RxBus. All screen state (position, length, track, player state, download and buffer progress)
 * arrives through that single subscription, which ends on ON_DESTROY. The companion launchers fill
 * TABLE_NAME_MUSIC first and then open this activity, passing extras that are forwarded to the
 * service. Many handlers read audioServiceBinder or currentMusic, so they expect the service
 * connection and a current-track event to have arrived first.
 */
package im.lepu.babamu.view.moerduo

import android.app.AlertDialog
import android.arch.lifecycle.Lifecycle
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import im.lepu.babamu.R
import im.lepu.babamu.bean.Music
import im.lepu.babamu.bean.MusicIDRequest
import im.lepu.babamu.event.DownloadState
import im.lepu.babamu.event.MPBufferEvent
import im.lepu.babamu.event.MPCurrentMusicEvent
import im.lepu.babamu.event.MPDownloadEvent
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.MPPrompt4GEvent
import im.lepu.babamu.event.MPProgressEvent
import im.lepu.babamu.event.MPTotalDurationEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.event.SwitchCoverEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.getDatabase
import im.lepu.babamu.util.getMoErDuoDir
import im.lepu.babamu.util.logE
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.util.toast
import im.lepu.babamu.util.TABLE_NAME_MUSIC
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.babamu.ShareBottomSheet
import im.lepu.babamu.view.discover.ShareUrlMessage

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_media_player.*

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.startActivity

class MediaPlayActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned only in onServiceConnected; any click, seek or download event that reads it before
     * the connection arrives hits an uninitialized lateinit.
     */
    lateinit var audioServiceBinder: AudioService.AudioServiceBinder

    /**
     * Set only by MPCurrentMusicEvent; sharing reads it, so a share needs that event to have been
     * received.
     */
    internal lateinit var currentMusic: Music
    /**
     * Track length in milliseconds, which is also the seek bar maximum; buffer progress is scaled
     * against it.
     */
    internal var duration = 0
    /**
     * True when a file matching the download naming rule exists for the current track; a tap on
     * the download area does nothing while it is true.
     */
    internal var isDownloaded = false
    /**
     * True only while the last player state was PREPARING, because every state event resets it
     * first; play taps are ignored while it is true.
     */
    internal var isPreparing = false

    private lateinit var serviceConn: ServiceConnection

    /**
     * True while the cover fragment is showing; it starts true because onCreate hides the lyric
     * fragment at first.
     */
    internal var isCover = true
    internal val coverFragment = CoverFragment()
    internal val lyricFragment = LyricFragment()

    private val timerBottomSheet = TimerBottomSheet()
    private val playListBottomSheet = PlayListBottomSheet()
    private val shareBottomSheet = ShareBottomSheet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_player)

        // The single event pump for the screen: bindThread handles threading and bindUntilEvent
        // ends the subscription at ON_DESTROY, so no view is touched after the activity is gone.
        RxBus.toObservable()
                .bindThread()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    when (it) {
                        is SwitchCoverEvent -> {
                            // Both fragments stay attached and are only shown or hidden, so each
                            // keeps its state across switches; the flag flips only after the
                            // transaction is committed.
                            if (isCover) {
                                supportFragmentManager
                                        .beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .show(lyricFragment)
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                        .hide(coverFragment)
                                        .commit()
                            } else {
                                supportFragmentManager
                                        .beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .show(coverFragment)
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                        .hide(lyricFragment)
                                        .commit()
                            }
                            isCover = !isCover
                        }
                        is MPTotalDurationEvent -> {
                            // Example: 185000 ms gives totalTime 185, so the label reads 03:05.
                            duration = it.duration
                            progressBar.max = duration
                            val totalTime = duration / 1000
                            totalTimeTV.text = formatDoubleDigit(totalTime / 60) + ":" + formatDoubleDigit(totalTime % 60)
                        }
                        is MPProgressEvent -> {
                            // Progress is in the same millisecond units as the seek bar maximum;
                            // 65000 shows as 01:05.
                            val progress = it.progress
                            progressBar.progress = progress
                            val currentTime = progress / 1000
                            currentTimeTV.text = formatDoubleDigit(currentTime / 60) + ":" + formatDoubleDigit(currentTime % 60)
                        }
                        is MPCurrentMusicEvent -> {
                            currentMusic = it.music
                            val file = currentMusic.file
                            // Takes the text after the last dot; with no dot lastIndexOf is -1, so
                            // the whole path is used.
                            val ext = file.substring(currentMusic.file.lastIndexOf(".") + 1)
                            val files = getMoErDuoDir().listFiles()
                            // 已下载的文件名为 musicId-name.ext
                            if (files.any {
                                        // Example: musicId 7, name Rain and file song.mp3 must
                                        // match a file named 7-Rain.mp3 in the download directory.
                                        it.name == "${currentMusic.musicId}-${currentMusic.name}.$ext"
                                    }) {
                                isDownloaded = true
                                downloadButton.setImageResource(R.drawable.yxz_downlaod_icon)
                            } else {
                                isDownloaded = false
                                downloadButton.setImageResource(R.drawable.downlaod_icon)
                            }
                            // Runs only when a token exists; inside run, this is the token string,
                            // which is why the lifecycle binding names the activity explicitly.
                            getUserInfo()?.token?.run {
                                ServiceManager
                                        .moErDuoService
                                        .isMusicFavorited(this, currentMusic.musicId)
                                        .bindThreadAndLifeCycle(this@MediaPlayActivity)
                                        .subscribeBy({ it.printStackTrace() }) {
                                            it.handleResult { resp ->
                                                if (resp != null && resp.isFavorited == 1) {
                                                    favouriteButton.setImageResource(R.drawable.ysc_collect_icon)
                                                } else {
                                                    favouriteButton.setImageResource(R.drawable.collect_icon)
                                                }
                                            }
                                        }
                            }

                        }
                        is MPBufferEvent -> {
                            // The event's percent is multiplied by the millisecond duration, so a
                            // percent of 0.25 on 200000 ms gives a secondary progress of 50000.
                            progressBar.secondaryProgress = (duration * it.percent).toInt()
                        }
                        is MPPlayerStateEvent -> {
                            // The state name is saved to default preferences on every change, so
                            // the last known player state is kept after this screen closes.
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("MediaPlayerState",it.state.name).apply()
                            isPreparing = false
                            when (it.state) {
                                STATE.IDLE -> playButton.setImageResource(R.drawable.med_play_icon)
                                STATE.PREPARING -> isPreparing = true
                                STATE.PLAYING -> playButton.setImageResource(R.drawable.med_stop_icon)
                                STATE.PAUSED -> playButton.setImageResource(R.drawable.med_play_icon)
                                STATE.TIMER_DONE -> {
                                    timerText.text = "定时"
                                    playButton.setImageResource(R.drawable.med_play_icon)
                                }
                            }
                        }
                        is MPDownloadEvent -> {
                            // Ignores download events for other tracks; the progress bar hides for
                            // both success and failure of the current track.
                            if (it.music.musicId == audioServiceBinder.currentMusic.musicId) {
                                downloadProgressBar.visibility = View.GONE
                                if (it.state == DownloadState.SUCCESS) {
                                    isDownloaded = true
                                    downloadButton.setImageResource(R.drawable.yxz_downlaod_icon)
                                } else {
                                    toast("${it.music.name} 下载失败")
                                }
                            }
                        }
                        is MPPrompt4GEvent -> {
                            // Cancelling only closes the dialog and does not run the callback;
                            // confirming runs it and clears needPrompt4G.
                            AlertDialog
                                    .Builder(this)
                                    .setMessage("当前为非WiFi环境，是否使用流量播放?")
                                    .setNegativeButton("暂停播放") { dialog, _ -> dialog.dismiss() }
                                    .setPositiveButton("继续播放") { _, _ ->
                                        it.continueCallback.invoke()
                                        MainActivity.needPrompt4G = false
                                    }
                                    .create()
                                    .show()
                        }
                    }
                }

        // Every option except in-app sharing calls doShare before dismissing; in-app sharing needs
        // a token, and without one it opens login.
        shareBottomSheet.setOnClickCallback(View.OnClickListener {
            when (it.id) {
                R.id.llwf -> {
                    doShare(SHARE_MEDIA.WEIXIN)
                    shareBottomSheet.dismiss()
                }
                R.id.llbbm -> {
                    shareBottomSheet.dismiss()
                    val userInfo = PreferenceUtil.userInfo
                    if (userInfo?.token != null) {
                        val messageContent = ShareUrlMessage.obtain("磨耳朵分享", currentMusic.name, "https://api.share.example/shareMp3.html?musicId=" + currentMusic.musicId, currentMusic.cover, "[磨耳朵分享]")
                        sendToBaBaMu(messageContent, this)
                    } else {
                        startActivity<LoginActivity>()
                    }
                }
                R.id.llwc -> {
                    doShare(SHARE_MEDIA.WEIXIN_CIRCLE)
                    shareBottomSheet.dismiss()
                }
                R.id.llqq -> {
                    doShare(SHARE_MEDIA.QQ)
                    shareBottomSheet.dismiss()
                }
                R.id.llsina -> {
                    doShare(SHARE_MEDIA.SINA)
                    shareBottomSheet.dismiss()
                }
                R.id.ivClose -> {
                    shareBottomSheet.dismiss()
                }
            }
        })

        // Both fragments share one container; the second transaction hides the lyrics so the cover
        // shows first, matching isCover.
        supportFragmentManager.beginTransaction().add(R.id.fragmentContent, coverFragment).add(R.id.fragmentContent, lyricFragment).commit()
        supportFragmentManager.beginTransaction().hide(lyricFragment).commit()

        // Durations go to the service in milliseconds (600000 ms is 10 minutes), and the label is
        // shown right away and also saved below.
        timerBottomSheet.setOnClickCallback(View.OnClickListener {
            var tips = "定时"
            when (it.id) {
                R.id.timer10 -> {
                    tips = "定时10分钟"
                    audioServiceBinder.setTimer(600_000, tips)
                    timerText.text = tips
                    timerBottomSheet.dismiss()
                }
                R.id.timer30 -> {
                    tips = "定时30分钟"
                    audioServiceBinder.setTimer(1_800_000, tips)
                    timerText.text = tips
                    timerBottomSheet.dismiss()
                }
                R.id.timer60 -> {
                    tips = "定时60分钟"
                    audioServiceBinder.setTimer(3_600_000, tips)
                    timerText.text = tips
                    timerBottomSheet.dismiss()
                }
                R.id.timerCancel -> {
                    timerBottomSheet.dismiss()
                }
                // Sends 0 together with the default label, and the timer text goes back to that
                // label.
                R.id.timerNo -> {
                    audioServiceBinder.setTimer(0, tips)
                    timerBottomSheet.dismiss()
                    timerText.text = tips
                }
            }
            // Stores the label this click produced; a click that did not choose a duration leaves
            // tips at its starting value.
            MoErDuoPreference.get(this@MediaPlayActivity).currentTimerTips = tips
        })

        // The service starts the tapped index directly, and the sheet then closes.
        playListBottomSheet.setOnItemClickCallback { index, _ ->
            audioServiceBinder.playWithIndex(index)
            playListBottomSheet.dismiss()
        }

        playButton.setOnClickListener(this)
        timerButton.setOnClickListener(this)
        playlistButton.setOnClickListener(this)
        preButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        favouriteButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        downloadLayout.setOnClickListener(this)

        // Only lifting the finger triggers a seek, so dragging moves the bar and issues a single
        // seek to its final position in milliseconds.
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                audioServiceBinder.seekBarTrack(seekBar.progress)
            }
        })

        // The connection callback is where the binder becomes usable; it syncs the play icon,
        // timer label and saved progress, because the service may already have been playing.
        serviceConn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                logE("连接断开")
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                audioServiceBinder = service as AudioService.AudioServiceBinder
                if (audioServiceBinder.isPlaying) {
                    playButton.setImageResource(R.drawable.med_stop_icon)
                } else {
                    playButton.setImageResource(R.drawable.med_play_icon)
                }
                timerText.text = audioServiceBinder.getTimerTips()
                progressBar.progress = MoErDuoPreference.get(this@MediaPlayActivity).currentProgress
            }
        }

        // The list id defaults to 0 when the launch supplied none; it and isSingle are passed to
        // the service, not used here.
        val playListID = intent.getIntExtra("PlayListID", 0)
        val playListName = intent.getStringExtra("PlayListName")
        // A name that arrives is saved, so a later launch without one shows the last playlist
        // name, or the default title if none was ever saved.
        if(playListName != null){
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PlayListName", playListName).apply()
            topBar.setTitle(playListName)
        }else{
            topBar.setTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("PlayListName", "磨耳朵"))
        }
        val isSingle = intent.getBooleanExtra("isSingle", false)
        val serviceIntent = Intent(this, AudioService::class.java)
                .putExtra("isSingle", isSingle)
                .putExtra("PlayListID", playListID)
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onDestroy.
        this.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.playButton -> {
                // Taps are ignored while the player is preparing, so a second tap cannot start or
                // pause a source that is still loading.
                if (isPreparing) {
                } else {
                    if (audioServiceBinder.isPlaying) {
                        audioServiceBinder.pause()
                    } else {
                        // Resumes from the saved progress in MoErDuoPreference instead of from the
                        // seek bar, using the same stored value onServiceConnected reads.
                        audioServiceBinder.seekToAndPlay(MoErDuoPreference.get(this).currentProgress)
                    }
                }
            }
            R.id.timerButton -> {
                timerBottomSheet.show(supportFragmentManager, "TimerSheet")
            }
            R.id.playlistButton -> {
                playListBottomSheet.show(supportFragmentManager, "PlayListSheet")
            }
            R.id.preButton -> {
                audioServiceBinder.preMusic()
            }
            R.id.nextButton -> {
                audioServiceBinder.nextMusic()
            }
            R.id.favouriteButton -> {
                // The login check uses PreferenceUtil.userInfo, while the token sent comes from
                // getUserInfo(), with an empty string when it is absent.
                if (PreferenceUtil.userInfo == null) {
                    startActivity<LoginActivity>()
                    return
                }
                ServiceManager
                        .moErDuoService
                        .favoriteMusic(MusicIDRequest(getUserInfo()?.token ?: "", audioServiceBinder.currentMusic.musicId))
                        .bindThreadAndLifeCycle(this)
                        .subscribeBy({ it.printStackTrace() }) {
                            // The response is the new state: 1 means favorited, and any other
                            // value or null shows the plain icon.
                            it.handleResult { data ->
                                when (data) {
                                    1 -> favouriteButton.setImageResource(R.drawable.ysc_collect_icon)
                                    else -> favouriteButton.setImageResource(R.drawable.collect_icon)
                                }
                            }
                        }
            }
            R.id.shareButton -> {
                shareBottomSheet.show(supportFragmentManager, "ShareSheet")
            }
            R.id.downloadLayout -> {
                // Downloads that already exist are skipped; otherwise the network type decides
                // between asking first and starting at once.
                if (isDownloaded) return
                val connectivityManager =
                        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                val netInfo = connectivityManager.activeNetworkInfo
                if (netInfo != null) {
                    // Mobile data asks for confirmation first; Wi-Fi starts at once; any other
                    // network type starts nothing.
                    if (netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        AlertDialog.Builder(this)
                                .setMessage("当前为蜂窝数据网络,会使用流量进行下载,确定要下载吗?")
                                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                                .setPositiveButton("下载") { _, _ ->
                                    downloadProgressBar.visibility = View.VISIBLE
                                    // The progress bar shown here stays visible until an
                                    // MPDownloadEvent for the current track hides it.
                                    audioServiceBinder.download()
                                }
                                .create().show()
                    } else if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
                        downloadProgressBar.visibility = View.VISIBLE
                        audioServiceBinder.download()
                    }
                } else {
                    toast("没有网络连接")
                }
            }
        }
    }

    /**
     * Pads to at least two digits: 7 becomes 07, 59 stays 59 and 125 stays 125, since the pattern
     * sets a width and does not cut digits.
     */
    internal fun formatDoubleDigit(totalTime: Int): String {
        return String.format("%02d", totalTime)
    }

    /**
     * Builds a web share card whose link carries the current musicId, with the cover as thumbnail
     * and the track name as description; the platform is whichever SHARE_MEDIA the sheet chose.
     */
    private fun doShare(type: SHARE_MEDIA) {
        val image = UMImage(this, currentMusic.cover)
        image.compressStyle = UMImage.CompressStyle.SCALE//大小压缩
        image.compressStyle = UMImage.CompressStyle.QUALITY//质量压缩
        val web = UMWeb("https://api.share.example/shareMp3.html?musicId=" +currentMusic.musicId)
        web.setTitle("磨耳朵分享")//标题
        web.setThumb(image)  //缩略图
        web.setDescription(currentMusic.name)//描述

        ShareAction(this)
                .setPlatform(type)
                .withMedia(web)
                .setCallback(shareListener).share()
    }

    /**
     * Passes results back to the share SDK so it can finish shares that went through another app
     * and call shareListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only success shows its own message; errors are logged with the platform name and stack
     * trace, and starting does nothing.
     */
    private var shareListener = object : UMShareListener {
        override fun onStart(shareMedia: SHARE_MEDIA?) {

        }

        override fun onResult(shareMedia: SHARE_MEDIA?) {
            Toast.makeText(this@MediaPlayActivity, "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(shareMedia: SHARE_MEDIA?) {
            Toast.makeText(this@MediaPlayActivity, "分享失败", Toast.LENGTH_SHORT).show()
        }

        override fun onError(shareMedia: SHARE_MEDIA?, throwable: Throwable?) {
            logE(shareMedia?.name)
            throwable?.printStackTrace()
        }
    }


    /**
     * Unbinds the connection made in onCreate; the RxBus subscription ends by its own ON_DESTROY
     * binding.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConn)
    }

    companion object {
        /**
         * Loads the playlist from the server, replaces the local music table with it, and opens
         * the player only after the write, so the table already holds the new list when playback
         * starts.
         */
        fun startListMediaPlay(context: AppCompatActivity, playListId: Int, name: String) {
            ServiceManager
                    .moErDuoService
                    .getMusicInPlayList(PreferenceUtil.userInfo?.token ?: "", playListId)
                    .bindThreadAndLifeCycle(context)
                    .subscribeBy({}, {}, {
                        it.handleResult { musicList ->
                            if (musicList != null) {
                                context
                                        .getDatabase()
                                        .use {
                                            // Deleting all rows first ensures the table holds only
                                            // this playlist, with no earlier tracks mixed in.
                                            delete(TABLE_NAME_MUSIC)
                                            musicList.forEach {
                                                insert(TABLE_NAME_MUSIC,
                                                        "musicId" to it.musicId,
                                                        "name" to it.name,
                                                        "cover" to it.cover,
                                                        "file" to it.file,
                                                        "lyricFile" to it.lyricFile,
                                                        "isFavorite" to it.isFavorite
                                                )
                                            }
                                        }
                                context.startActivity<MediaPlayActivity>(
                                        "PlayListID" to playListId,
                                        "PlayListName" to name
                                )
                            }
                        }
                    })
        }


        /**
         * Replaces the music table with just this track and opens the player with isSingle set, so
         * the service receives single-track mode and PlayListID falls back to 0.
         */
        fun startSingleMediaPlay(context: Context, music: Music) {
            context
                    .getDatabase()
                    .use {
                        delete(TABLE_NAME_MUSIC)
                        insert(TABLE_NAME_MUSIC,
                                "musicId" to music.musicId,
                                "name" to music.name,
                                "cover" to music.cover,
                                "file" to music.file,
                                "lyricFile" to music.lyricFile,
                                "isFavorite" to music.isFavorite
                        )
                        // The launch runs inside the database use block, so it happens right after
                        // the insert, and the fixed title replaces any saved playlist name.
                        context.startActivity<MediaPlayActivity>(
                                "isSingle" to true,
                                "PlayListName" to "歌曲"
                        )
                    }
        }
    }

}
