/*
 * Plays one video, whose URL comes from the intent, full screen in landscape on a TextureView,
 * with a seek bar and played and total time labels. onCreate calls playVideo while surface is
 * still null, and onSurfaceTextureAvailable calls it again once a Surface wraps the texture. Each
 * call resets the shared MediaPlayer and prepares it asynchronously. When prepared, the view is
 * sized to the video's aspect ratio and playback starts. A Timer then sends the position every 300
 * ms to a Handler that updates the UI, skipping while isChanging marks a drag. Completion, texture
 * destruction and onDestroy each release the player and set it to null.
 */
package im.lepu.babamu.view.babamu

import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import com.luck.picture.lib.tools.ScreenUtils
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.percentlayout.PercentRelativeLayout
import kotlinx.android.synthetic.main.activity_fullscreen_video_play.*
import java.util.Timer
import java.util.TimerTask

class VideoPlayActivity : BaseActivity(), TextureView.SurfaceTextureListener {

    private var texture_initialized: Boolean = false
    private var isChanging = false
    var mTimerTask: TimerTask? = null
    private var surfaceCreated: Boolean = false
    var surface: Surface? = null
    private var texture_available: Boolean = false

    /**
     * Video height divided by video width, computed in the prepared callback and compared with the
     * screen's height-to-width ratio.
     */
    internal var videoRatio = 1f
    /**
     * Set to null after completion, texture destruction or onDestroy, so any later !! use of it
     * throws.
     */
    internal var mMediaPlayer: MediaPlayer? = MediaPlayer()
    private var videoUrl = ""
    /**
     * True while the controller bar and action bar are shown; each tap on the texture view flips
     * it.
     */
    internal var isShowingController: Boolean = true
    internal var mTimer: Timer? = Timer()
    /**
     * The timer task passes the position in milliseconds as msg.what, so it feeds the seek bar
     * directly and is divided by 1000 for the label; built with no looper argument, it posts to
     * the thread that creates the activity.
     */
    private var mHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            seek_video.progress = msg.what
            tv_played_time.text = getTimeStrBySecond(msg.what/1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video_play)
        setSupportActionBar(video_action_bar)
        supportActionBar!!.setTitle("")
        video_action_bar.setNavigationOnClickListener { finish() }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        videoUrl = intent.getStringExtra("videoUrl")

        // The listener is registered before the first playVideo call, which runs with surface
        // still null; the later call from onSurfaceTextureAvailable prepares again with the real
        // Surface.
        if (texture_view != null) {
            texture_view.surfaceTextureListener = this
        }
        playVideo(videoUrl)
    }

    private fun playVideo(videoUrl: String) {
        // An empty URL leaves the player untouched and nothing plays.
        if (!TextUtils.isEmpty(videoUrl)) {
            texture_initialized = true
            runOnUiThread {
                try {
                    // Resetting first puts the player back in its idle state, so the second call
                    // can set a new data source on a player already prepared by the first.
                    mMediaPlayer!!.reset()
                    val uri = Uri.parse(videoUrl)
                    mMediaPlayer!!.setDataSource(this@VideoPlayActivity, uri)
                    mMediaPlayer!!.setSurface(surface)
                    mMediaPlayer!!.setVolume(1f, 1f)
                    mMediaPlayer!!.prepareAsync()
                    mMediaPlayer!!.isLooping = false
                    mMediaPlayer!!.setOnPreparedListener {
                        if (texture_view != null) {
                            video_loading_progress.visibility = View.GONE

                            // In landscape a 1920 x 1080 screen gives 1080 / 1920 = 0.5625.
                            val screenRatio = ScreenUtils.getScreenHeight(this@VideoPlayActivity) * 1.0f / ScreenUtils.getScreenWidth(this@VideoPlayActivity)
                            //边长等于长乘以高比
                            videoRatio = it.videoHeight * 1.0f / it!!.videoWidth
                            val params = texture_view.layoutParams as PercentRelativeLayout.LayoutParams
                            // A video wider than the screen fills its width and the height follows
                            // the ratio: for example, a 1920 px wide screen and a ratio of 0.5625
                            // give a height of 1080. Any other fills the height.
                            if (videoRatio < screenRatio) {
                                params.height = (ScreenUtils.getScreenWidth(this@VideoPlayActivity) * videoRatio).toInt()
                                params.width = ScreenUtils.getScreenWidth(this@VideoPlayActivity)
                            } else {
                                // For a 640 x 480 video the ratio is 0.75, above 0.5625, so on a
                                // 1920 x 1080 screen the width becomes 1080 / 0.75 = 1440 and the
                                // height stays 1080.
                                params.width = (ScreenUtils.getScreenHeight(this@VideoPlayActivity) / videoRatio).toInt()
                                params.height = ScreenUtils.getScreenHeight(this@VideoPlayActivity)
                            }
                            texture_view.layoutParams = params

                            it.start()
                            ll_controller.visibility = View.VISIBLE

                            // Runs after preparation, when the duration and current position are
                            // available for the seek bar and labels.
                            initController()

                            //播放 更新进度
                            updateProgress()

                            texture_view.setOnClickListener(View.OnClickListener {
                                if (isShowingController) {
                                    ll_controller.visibility = View.GONE
                                    video_action_bar.visibility = View.GONE
                                } else {
                                    ll_controller.visibility = View.VISIBLE
                                    video_action_bar.visibility = View.VISIBLE
                                }
                                isShowingController = !isShowingController
                            })
                        }
                    }

                    // At the end of playback the player and timer are torn down and the activity
                    // closes; the inner try absorbs a timer or task that is already null.
                    mMediaPlayer!!.setOnCompletionListener {
                        if (mMediaPlayer != null) {
                            mMediaPlayer!!.stop()
                            mMediaPlayer!!.reset()
                            mMediaPlayer!!.release()
                            mMediaPlayer = null

                            try {
                                mTimer!!.cancel()
                                mTimerTask!!.cancel()
                                mTimer = null
                                mTimerTask = null
                            } catch (e: Throwable) {
                            }

                            finish()
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The seek bar maximum is the duration in milliseconds, so a progress value is a playback
     * position that can go straight to seekTo.
     */
    internal fun initController() {
        seek_video.setOnSeekBarChangeListener(MySeekbarListener())
        seek_video.setMax(mMediaPlayer!!.duration)
        tv_played_time.text = getTimeStrBySecond(mMediaPlayer!!.currentPosition/1000)
        tv_total_time.text = getTimeStrBySecond(mMediaPlayer!!.duration/1000)
    }

    internal fun updateProgress() {
        // Scheduled below with no delay and a 300 ms period; the task runs on the Timer's own
        // thread, so it hands the position to mHandler instead of touching views.
        mTimerTask = object : TimerTask() {
            override fun run() {
                if (isChanging) {
                    // 如果正在被拖动，则暂停更新
                } else {
                    try {
                        // If the player is already released, the !! throws here and the exception
                        // is printed instead of stopping the timer.
                        mHandler.sendEmptyMessage(mMediaPlayer!!.currentPosition)
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        /* 刷新播放进度 */
        mTimer!!.schedule(mTimerTask, 0, 300)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the player is
     * stopped, released and the view hidden, since it has nothing to draw on.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
        texture_available = false
        surface = null
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
            if (texture_view != null) texture_view.visibility = View.GONE
        }
        return true
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture?, width: Int, height: Int) {
        // Wraps the new texture in a Surface and restarts preparation so the player renders onto
        // it.
        surface = Surface(surfaceTexture)
        texture_available = true
        surfaceCreated = true
        playVideo(videoUrl)
    }

    inner class MySeekbarListener : SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            //progress当前SeekBar的进度
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            //SeekBar开始滑动
            isChanging = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            //SeekBar停止滑动
            mMediaPlayer!!.seekTo(seekBar.progress)
            isChanging = false
        }
    }

    /**
     * Each try block absorbs the case where completion has already released the player or nulled
     * the timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (mMediaPlayer != null) mMediaPlayer!!.release()
            mMediaPlayer = null
        } catch (e: Throwable) {
        }
        try {
            mTimer!!.cancel()
            mTimerTask!!.cancel()
            mTimer = null
            mTimerTask = null
        } catch (e: Throwable) {
        }
    }

    //转换 分：秒（小时不显示）
    private val HOUR_SECOND = 3600//3600 second
    private val MINUTE_SECOND = 60//60 second
    /**
     * Formats seconds as minutes and seconds, each padded to two digits, with hours dropped: 3725
     * gives h = 1, leaving 125, then m = 2 and 5 seconds, so "02:05"; zero or negative input gives
     * "00:00".
     */
    fun getTimeStrBySecond(inputSeconds: Int): String {

        var second = inputSeconds
        var minute = "0"
        var secondTxt = "0"

        if (second <= 0) {
            return "00:00"
        } else {
            val h = second / HOUR_SECOND
            if (h > 0) {
                second -= h * HOUR_SECOND
            }
            val m = second / MINUTE_SECOND
            if (m > 0) {
                second -= m * MINUTE_SECOND
            }
            if (m >= 10)
                minute = m.toString()
            else
                minute += m
            if (second >= 10)
                secondTxt = second.toString()
            else
                secondTxt += second

            return minute + ":" + secondTxt
        }
    }
}
