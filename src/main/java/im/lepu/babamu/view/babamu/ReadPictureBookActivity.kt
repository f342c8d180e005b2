/*
 * Runs a picture-book reading screen. The pages come in the launch intent, and each page's picture
 * is loaded first to learn its aspect ratio; only when every page has loaded or failed does
 * displayBook build the pager. Tapping a bubble plays its audio or opens a video. In readType 1
 * the user can record a take for a bubble on a single-thread executor; the take is uploaded to
 * object storage, counted per page in bubbleMap and, when scoreStatus is 1, scored. One shared
 * MediaPlayer serves bubble audio, the user's recordings and the whole-page audio popup. It is
 * released and recreated between uses, so every path checks it for null, and finishing a book
 * reports to the server and shows a result popup.
 */
package im.lepu.babamu.view.babamu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import im.lepu.babamu.R
import im.lepu.babamu.adapter.BookPagerAdapter
import im.lepu.babamu.adapter.GradeAdapter
import im.lepu.babamu.bean.DoneFollowReadReq
import im.lepu.babamu.bean.DoneFollowReadResp
import im.lepu.babamu.bean.DoneReadPictureBookReq
import im.lepu.babamu.bean.Page
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.OssManager
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.ClickUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.ToastUtils
import im.lepu.babamu.util.VoiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ActionBar
import im.lepu.babamu.view.widget.CircleProgressBar
import im.lepu.babamu.view.widget.CustomViewPager
import im.lepu.babamu.view.widget.fall.FallObject
import im.lepu.babamu.view.widget.fall.FallingView
import im.lepu.babamu.view.widget.percentlayout.PercentLinearLayout
import im.lepu.babamu.view.widget.percentlayout.PercentRelativeLayout
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReadPictureBookActivity : BaseActivity(), BookPagerAdapter.ViewClick {
    /**
     * These totals are filled by calReadAndUnReadCount, and finishTipDialog also sets
     * totalUnReadCount from a server count.
     */
    var totalCount = 0
    private var RECORD_SUCCESS: Int = 0
    private val PLAY_COMPLETION = 1
    private val RECORD_FAIL = -1
    private val RECORD_TOO_SHORT = -2
    private val PLAY_ERROR = -3
    private var mReadAllPopWindow: PopupWindow? = null
    private lateinit var adapter: BookPagerAdapter
    /**
     * Every take is written to this folder as its own file, named by the millisecond the take
     * started. recordOperation creates the folder when it is missing.
     */
    private val mFilePath = Environment.getExternalStorageDirectory().absolutePath + "/audio/"
    private var mMediaRecorder: MediaRecorder? = null
    private var startTime: Long = 0
    private var endTime: Long = 0
    private val mAudioFiles = ArrayList<File>()
    var totalReadedCount = 0
    var totalUnReadCount = 0
    /**
     * These are launch extras read in onCreate. -1 stays when a launcher leaves the extra out, as
     * studentReadBookLaunch does for key_pid.
     */
    internal var bookId = -1
    internal var readType = -1
    internal var productId = -1
    private var index = 0
    private var classId = -1
    private var bookSign: Int = 0
    private var teacherBook: Int = 0
    /**
     * Counts the pages whose picture has loaded or failed. displayBook runs when this count
     * reaches pages.size.
     */
    private var downloadPics: Int = 0
    /**
     * Makes downloadAllPics do its work on the first focus change only.
     */
    private var downloadPicExcuted: Boolean = false
    /**
     * Holds the pager size read in onWindowFocusChanged. It is read there just before
     * downloadAllPics, so the failure fallback ratio and the size handed to the adapter use the
     * values measured then.
     */
    private var containerW: Int = 0
    private var containerH: Int = 0
    private lateinit var audioManager: AudioManager
    /**
     * The page now shown. onPageSelected and the next and previous buttons keep it in step with
     * the pager.
     */
    internal var currentIndex = 0
    private var isPlaying: Boolean = false
    /**
     * clickView sets currentBubbleId when it starts and copies it, with the current page, into
     * lastBubbleId and lastIndex when it ends. Other methods use the last pair to dismiss a
     * bubble's highlight; -1 means no bubble has been tapped yet.
     */
    private var currentBubbleId = -1
    private var lastBubbleId = -1
    private var lastIndex = -1
    /**
     * The take being recorded. It is set on the executor, set to null when a take fails, is too
     * short or is discarded, and read by the handler when a take succeeds.
     */
    private var mAudioFile: File? = null
    private var countDownTimer: CountDownTimer? = null
    internal var countDownTimerForAudio: CountDownTimer? = null
    private var countDownTimerForPics: CountDownTimer? = null
    /**
     * Maps a page id to how many of its bubbles have been followed. It feeds the counters on
     * screen and the sum in calReadAndUnReadCount.
     */
    private var bubbleMap: HashMap<Int, Int>? = HashMap()
    /**
     * Holds every bubble id already counted, across all pages, so each bubble adds to its page's
     * count once.
     */
    private var bubbles: MutableList<Int> = ArrayList<Int>()
    /**
     * Maps a bubble id to the URL of the user's own recording, taken from server data at start or
     * from an upload. Only when an entry exists does the own-voice button play anything.
     */
    internal var bubbleVoiceUrlMap: HashMap<Int, String>? = HashMap()
    /**
     * Maps a bubble id to the bubble's source audio, which is sent along with the user's recording
     * for scoring.
     */
    internal var bubbleSourceVoiceUrlMap: HashMap<Int, String>? = HashMap()
    /**
     * Maps a bubble id to the local take file, written before the upload result is known.
     */
    private var bubbleVoiceFileMap: HashMap<Int, File>? = HashMap()
    internal var isRecording: Boolean = false
    /**
     * While isAllReading is true, the popup's play button and seek bar act on the current player,
     * and isAllReadingPause chooses between resuming and pausing. While it is false, the play
     * button starts playback over.
     */
    internal var isAllReading: Boolean = false
    internal var isAllReadingPause: Boolean = false
    internal var pages: ArrayList<Page>? = ArrayList()
    /**
     * Maps a page id to its picture's width divided by its height. The map is handed to the
     * adapter in displayBook.
     */
    private var pagesMap: HashMap<Int, Float> = HashMap()
    private var title: String = ""
    /**
     * One player is shared by every playback path. Completion and error handlers release it and
     * set it to null, and startPlayAudio and startPlayAll create a new one when it is null, so
     * other code checks for null before using it.
     */
    internal var mediaPlayer: MediaPlayer? = MediaPlayer()
    /**
     * Created on the main thread, so messages posted from the recorder worker (recordFail,
     * stopRecord) are handled on the main thread, where views can be touched.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Uploads the take for whichever bubble is current when the message is handled,
                // and makes the own-voice button clickable again.
                RECORD_SUCCESS -> {
                    ToastUtils.show("录音成功")
                    val audioFile = mAudioFile
                    if (audioFile != null) {
                        val ivReadMyVoice = findViewById<ImageView>(R.id.ivReadMyVoice)
                        ivReadMyVoice.isClickable = true
                        followRead(currentBubbleId, audioFile)
                    }
                }
                RECORD_FAIL -> ToastUtils.show("录音失败")
                RECORD_TOO_SHORT -> ToastUtils.show("录制时间太短")
            }
        }
    }

    /**
     * The whole-page audio of the page shown. When it is empty, the read-all action shows a toast
     * instead of the popup.
     */
    private var pageAudio: String? = ""
    private var gradeAdapter = GradeAdapter(null)
    /**
     * A value of 1 makes each successful upload ask the server for a score and show the star
     * popup.
     */
    internal var scoreStatus = 0
    /**
     * Created on the first take. Its single thread runs each take's setup and stop in the order
     * they were submitted.
     */
    private var mExecutorService: ExecutorService? = null
    private var productType = 0
    /**
     * The one toast reused by showSingle.
     */
    var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_book)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        VoiceManager.loadSound(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The page list from the launch extras. The rest of the screen reads it through !!.
        pages = intent.getParcelableArrayListExtra<Page>("key_page_list")
        bookId = intent.getIntExtra("key_bid", -1)
        readType = intent.getIntExtra("key_read_type", -1)
        productId = intent.getIntExtra("key_pid", -1)
        index = intent.getIntExtra("key_book_index", 0)
        classId = intent.getIntExtra("key_cid", -1)
        bookSign = intent.getIntExtra("key_book_sign", 0)
        teacherBook = intent.getIntExtra("key_teacher_book", 0)
        productType = intent.getIntExtra("key_product_type", 0)
        title = intent.getStringExtra("key_title") ?: ""
        scoreStatus = intent.getIntExtra("key_score_status", 0)
        // productType comes from productToReadBookLaunch; a value of 1 hides this top-bar icon.
        if (productType == 1) {
            findViewById<ActionBar>(R.id.readPictureBookTopBar).findViewById<ImageView>(R.id.toLeftActionRight).visibility = View.GONE
        }

        initListener()

        // With bookSign 0 the right action is hidden and the passed title is shown. Any other
        // value shows the fixed title from resources.
        if (bookSign == 0) {
            findViewById<ActionBar>(R.id.readPictureBookTopBar).findViewById<ImageView>(R.id.actionRight).visibility = View.INVISIBLE
            findViewById<ActionBar>(R.id.readPictureBookTopBar).setTitle(title)
        } else {
            findViewById<ActionBar>(R.id.readPictureBookTopBar).setTitle(resources.getString(R.string.read_book))
        }

        // The followed and unfollowed counters stay visible only when readType is not 0 and the
        // user's role is not 0.
        if (readType != 0) {
            if(getUserInfo()?.role==0){
                findViewById<LinearLayout>(R.id.llCountContent).visibility = View.GONE
            }

        } else {
            findViewById<LinearLayout>(R.id.llCountContent).visibility = View.GONE
        }

        // Seeds bubbleMap with 0 for every page. Later lookups with !! rely on each
        // page id being present. pages must be non-null (from key_page_list) and non-empty, since
        // displayBook reads index 0.
        for (page in pages!!) {
            bubbleMap!![page.pageId] = 0
            for (bubble in page.bubbles) {
                // Each bubble's source audio is kept for scoring, whether or not it was read.
                bubbleSourceVoiceUrlMap!![bubble.bubbleId] = bubble.file

                // Bubbles the server marks as read get their stored recording and are counted, so
                // the counts start from the user's earlier progress.
                if (bubble.isRead==1) {
                    bubbleVoiceUrlMap!![bubble.bubbleId] = bubble.recording
                    updateFollowedNumberByPageId(page.pageId, bubble.bubbleId)
                }
            }
        }
        // Takes audio focus as the screen opens (see stopOtherAudio).
        stopOtherAudio()
    }

    private fun initListener() {
        // Opens the word list for the page shown.
        findViewById<ActionBar>(R.id.readPictureBookTopBar).setOnRightClickCallback {
            startActivity(Intent(this@ReadPictureBookActivity, WordsActivity::class.java).putExtra("key_bpid", pages?.get(currentIndex)?.pageId as Serializable?))
        }
        findViewById<ActionBar>(R.id.readPictureBookTopBar).setOnLeftClickCallback {
            onBackPressed()
        }
        findViewById<ActionBar>(R.id.readPictureBookTopBar).setOnToLeftRightClickCallback {
            if (TextUtils.isEmpty(pageAudio)) {
                Toast.makeText(this@ReadPictureBookActivity, "未设置播放音频", Toast.LENGTH_SHORT).show()
            } else {
                showReadAllPop()
            }
        }
        // 按下开始跟读录音，再按结束录音
        findViewById<ImageView>(R.id.ivFollowRead).setOnClickListener(RecordClickListener(this))

        findViewById<ImageView>(R.id.ivReadMyVoice).setOnClickListener {
            // Replays the user's recording of the tapped bubble. This happens only in readType 1,
            // when a recording URL exists, no take is running and isPlaying is false.
            if (readType == 1 && bubbleVoiceUrlMap!![currentBubbleId] != null && !isRecording && !isPlaying) {
                startPlayAudio(null, bubbleVoiceUrlMap!![currentBubbleId], null, null)
            }
        }
        findViewById<ImageView>(R.id.ivNext).setOnClickListener {
            // Setting the pager item triggers onPageSelected. On the last page of readType 0, a
            // tap that passes the double-click check finishes the book instead.
            if (currentIndex < pages!!.size - 1) {
                findViewById<CustomViewPager>(R.id.vpBook).currentItem = ++currentIndex
            } else if (readType == 0 &&
                    currentIndex == pages!!.size - 1 &&
                    !ClickUtil.isFastDoubleClick(1F)
            ) {
                dealNextOperation()
            }
        }
        findViewById<ImageView>(R.id.ivPrevious).setOnClickListener {
            if (currentIndex > 0) {
                findViewById<CustomViewPager>(R.id.vpBook).currentItem = --currentIndex
            }
        }
        findViewById<TextView>(R.id.tvComplete).setOnClickListener {
            if (!ClickUtil.isFastDoubleClick(1F)) {
                // Teacher books and users with role 0 just close the screen. readType 1 first
                // fetches the unread count for a confirm dialog, and any other reading goes
                // through dealNextOperation.
                if (teacherBook == 1) {
                    finish()
                    return@setOnClickListener
                }
                if(getUserInfo()?.role==0){
                    finish()
                    return@setOnClickListener
                }
                if (readType == 1) {
                    getFollowReadCount()
                } else {
                    dealNextOperation()
                }
            }
        }
    }

    /**
     * Only readType 0 with bookSign 1 reports the finished reading to the server, through
     * doneRead; that path's popup closes the screen later. Every other case closes the screen at
     * once.
     */
    private fun dealNextOperation() {
        if (readType == 0 && bookSign == 1) {
            doneRead()
        } else {
            finish()
        }
    }

    private fun displayBook() {
        // Sets the counters for page 0: a page with 5 bubbles and 2 followed shows 2 followed and
        // 3 unfollowed. The else branch covers a page id missing from bubbleMap.
        if (bubbleMap!![pages!![0].pageId] != null) {
            findViewById<TextView>(R.id.tvFollowedRead).text = "已跟读：" + bubbleMap!![pages!![0].pageId]
            findViewById<TextView>(R.id.tvUnFollowRead).text = "未跟读：" + (pages!![0].bubbleCount - bubbleMap!![pages!![0].pageId]!!)
        } else {
            findViewById<TextView>(R.id.tvFollowedRead).text = "已跟读：0"
            findViewById<TextView>(R.id.tvUnFollowRead).text = "未跟读：" + pages!![0].bubbleCount
        }
        findViewById<CustomViewPager>(R.id.vpBook).setCanScroll(true)
        findViewById<PercentRelativeLayout>(R.id.prl_content).setOnClickListener {
            clickOther()
        }
        findViewById<CustomViewPager>(R.id.vpBook).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each page change hides the follow-read controls until a bubble is tapped, stops
            // playback, discards any take in progress and dismisses the previous bubble's
            // highlight at once.
            override fun onPageSelected(position: Int) {
                findViewById<ImageView>(R.id.ivFollowRead).visibility = View.INVISIBLE
                findViewById<CircleProgressBar>(R.id.cpbFollowRead).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivReadMyVoice).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivFollowRead).isClickable = false
                findViewById<ImageView>(R.id.ivReadMyVoice).isClickable = false
                currentIndex = position
                findViewById<TextView>(R.id.tvIndicator).text = String.format(getString(R.string.indicator), position + 1, pages!!.size)
                val pageId = pages!![position].pageId
                pageAudio = pages!![position].pageAudio
                findViewById<TextView>(R.id.tvFollowedRead).text = "已跟读：" + bubbleMap!![pageId]
                // Uses the same formula as displayBook. The !! relies on onCreate having seeded
                // every page id.
                findViewById<TextView>(R.id.tvUnFollowRead).text = "未跟读：" + (pages!![position].bubbleCount - bubbleMap!![pageId]!!)
                if (mediaPlayer != null) {
                    mediaPlayer!!.reset()
                    findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
                }
                if (isRecording) {
                    stopRecord(discard = true)
                }
                adapter.dismissBubbleImmediately(lastIndex, lastBubbleId)
                if (position == 0) {
                    findViewById<ImageView>(R.id.ivPrevious).setImageResource(R.drawable.hb_pre02_icon)
                } else {
                    findViewById<ImageView>(R.id.ivPrevious).setImageResource(R.drawable.hb_pre_icon)
                }
                // On the last page the Complete button takes the place of Next.
                if (pages!!.size == position + 1) {
                    findViewById<ImageView>(R.id.ivNext).visibility = View.GONE
                    findViewById<TextView>(R.id.tvComplete).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.ivNext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvComplete).visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The adapter gets the ratios, the product type and the container size before it is
        // attached to the pager.
        adapter = BookPagerAdapter(this, pages!!)
        adapter.setPagesMap(pagesMap)
        adapter.setProductType(productType)
        adapter.setContainerWH(containerW, containerH)
        findViewById<CustomViewPager>(R.id.vpBook).adapter = adapter
        findViewById<CustomViewPager>(R.id.vpBook).currentItem = 0
        findViewById<TextView>(R.id.tvIndicator).text = String.format(getString(R.string.indicator), 1, pages!!.size)
        adapter.setViewClick(this)
        pageAudio = pages!![0].pageAudio
        // a one-page book: its only page is also its last, and onPageSelected never runs for it
        if (pages!!.size == 1) {
            findViewById<ImageView>(R.id.ivNext).visibility = View.GONE
            findViewById<TextView>(R.id.tvComplete).visibility = View.VISIBLE
        }
    }

    internal fun startRecord() {
        if (mediaPlayer != null) {
            // Stops any playback before the take begins.
            mediaPlayer!!.reset()
            findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
        }
        // Created lazily and then reused, so every take's setup and stop queue on the same thread.
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor()
        }

        // Releases any recorder left from an earlier take before a new one is made.
        mExecutorService?.submit(Runnable {
            releaseRecorder()
            recordOperation()
        })
        // Set here on the main thread, before the worker has started the recorder.
        isRecording = true
        // Starts the 120 s limit, which stops and keeps the take by itself if the user doesn't.
        countDown()
        // Highlights the bubble being followed, and dismisses the previous bubble first when it
        // differs.
        if (lastBubbleId != currentBubbleId) {
            adapter.dismissBubble(lastIndex, lastBubbleId)
        }
        adapter.showBubble(currentIndex, currentBubbleId)
    }

    private fun releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder!!.release()
            mMediaRecorder = null
        }
    }

    /**
     * Runs on the executor. Builds a recorder writing 3GPP with AMR-NB to a new file. On any
     * exception, recordFail sets the file to null so the later stop drops the take.
     */
    private fun recordOperation() {
        mMediaRecorder = MediaRecorder()
        // 设置录音保存路径
        mAudioFile = File(mFilePath + System.currentTimeMillis() + ".mp3")
        mAudioFile!!.parentFile.mkdirs()
        try {
            mAudioFile!!.createNewFile()
            // 配置mMediaRecorder相应参数

            mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mMediaRecorder!!.setAudioSamplingRate(44100)
            mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mMediaRecorder!!.setAudioEncodingBitRate(96000)

            // 设置录音保存的文件
            mMediaRecorder!!.setOutputFile(mAudioFile!!.absolutePath)

            mMediaRecorder!!.prepare()
            mMediaRecorder!!.start()
            // startTime is taken only after start succeeds. stopRecord measures the take's length
            // from it.
            startTime = System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
            recordFail()
        }
    }

    /**
     * Called on the main thread. With discard false, a take of one second or more is kept and
     * uploaded.
     */
    internal fun stopRecord(discard: Boolean) {
        // Stops the 120 s limit so its onFinish can't stop the same take a second time. It also
        // resets the progress ring.
        countDownTimer!!.cancel()
        findViewById<CircleProgressBar>(R.id.cpbFollowRead).setProgress(0f)
        // The take's recorder is made and started on the executor, so it is stopped there too,
        // after it: a stop tapped at once reads this take's start time and leaves no recorder
        // started behind it.
        mExecutorService?.submit(Runnable {
            if (mMediaRecorder != null) {
                mMediaRecorder!!.reset()
            }
            endTime = System.currentTimeMillis()
            // With discard true, the clip is discarded silently with no toast and no upload. This
            // happens on page change, when playback starts, and when a new player is prepared. A
            // take whose recorder failed to start (recordFail) has told so and is dropped as well.
            if (discard || mAudioFile == null) {
                mAudioFile = null
            } else if ((endTime - startTime) / 1000 >= 1) {
                // Compares whole seconds: a 999 ms take gives 0 and counts as too short, while
                // 1500 ms gives 1 and is uploaded.
                mHandler.sendEmptyMessage(RECORD_SUCCESS)
            } else {
                mAudioFile = null
                mHandler.sendEmptyMessage(RECORD_TOO_SHORT)
            }
            // The recorder is released after every stop, so the next take builds a fresh one.
            releaseRecorder()
        })
        // Cleared at once on the main thread, while the stop itself may still be waiting in the
        // executor queue.
        isRecording = false
    }

    /**
     * Runs on the executor. The handler shows the failure toast on the main thread.
     */
    private fun recordFail() {
        mAudioFile = null
        mHandler.sendEmptyMessage(RECORD_FAIL)
    }

    /**
     * 开始播放外部文件或服务器文件
     */
    private fun startPlayAudio(url: String?, recording: String?, file: File?, fd: AssetFileDescriptor?) {
        // Restarts the 3 s audio timer, which the prepared listener cancels. The player is then
        // configured and fed the first non-null source.
        countDownTimerForAudio?.cancel()
        countDownForAudio()
        stopOtherAudio()
        // In readType 1, bubble audio (no asset descriptor) also reveals the follow-read button
        // and its progress ring.
        if (readType == 1 && fd == null) {
            findViewById<ImageView>(R.id.ivFollowRead).visibility = View.VISIBLE
            findViewById<CircleProgressBar>(R.id.cpbFollowRead).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivFollowRead).isClickable = true
            findViewById<CircleProgressBar>(R.id.cpbFollowRead).setMaxProgress(100f)
        }
        if (null == mediaPlayer) {
            mediaPlayer = MediaPlayer()
        }
        // On error the player is released and set to null, and the previous bubble's highlight is
        // dismissed unless an asset was playing.
        mediaPlayer!!.setOnErrorListener { mp, what, extra ->
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
                findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
                if (fd == null) {
                    adapter.dismissBubble(lastIndex, lastBubbleId)
                }
            }
            false
        }
        mediaPlayer!!.setOnInfoListener { _, _, _ -> false }
        // On completion the player is released and set to null. For bubble audio, readType 0
        // dismisses the current bubble's highlight, and a different previous bubble is dismissed
        // too.
        mediaPlayer!!.setOnCompletionListener {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.reset()
                }
                mediaPlayer!!.release()
                mediaPlayer = null
                findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
                if (fd == null) {
                    if (readType == 0) {
                        adapter.dismissBubble(currentIndex, currentBubbleId)
                    }
                    if (currentBubbleId != lastBubbleId) {
                        adapter.dismissBubble(lastIndex, lastBubbleId)
                    }
                }
            }
        }
        // Playback begins only when preparation ends. A take started in the meantime is discarded
        // first.
        mediaPlayer!!.setOnPreparedListener {
            countDownTimerForAudio?.cancel()
            if (isRecording) {
                stopRecord(discard = true)
            }
            mediaPlayer!!.start()
        }
        // Sources are tried in order: local file, then URL, then the user's recording URL, then
        // the asset descriptor. The first non-null one is used.
        if (!mediaPlayer!!.isPlaying) {
            try {
                if (file != null) {
                    mediaPlayer!!.setDataSource(file.absolutePath)
                } else if (url != null) {
                    val uri = Uri.parse(url)
                    mediaPlayer!!.setDataSource(this@ReadPictureBookActivity, uri)
                } else if (recording != null) {
                    val uri = Uri.parse(recording)
                    mediaPlayer!!.setDataSource(this@ReadPictureBookActivity, uri)
                } else if (fd != null) {
                    mediaPlayer!!.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                mediaPlayer!!.prepareAsync()
                // Only the user's own audio switches the own-voice icon to its playing image.
                if (file != null || recording != null) {
                    findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_ztly_icon)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        } else {
            // A player that is already playing is torn down, and the call repeats with a new
            // player. The new player is not playing, so the call recurses only once.
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
            startPlayAudio(url, recording, file, fd)
        }
        // Any take in progress is discarded whenever playback is requested.
        if (isRecording) {
            stopRecord(discard = true)
        }
    }

    /**
     * 开始播放外部文件或服务器文件
     */
    private fun startPlayAll(url: String?, iv: ImageView?, progressBar: SeekBar?) {
        // Follows the same steps as startPlayAudio, for the page audio in the read-all popup. It
        // drives the popup's play icon and seek bar instead of the own-voice button.
        countDownTimerForAudio?.cancel()
        countDownForAudio()
        stopOtherAudio()
        if (null == mediaPlayer) {
            mediaPlayer = MediaPlayer()
        }
        mediaPlayer!!.setOnErrorListener { mp, what, extra ->
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
            }
            false
        }
        mediaPlayer!!.setOnInfoListener { _, _, _ -> false }
        // Completion marks the popup as not playing and paused, so the next play tap starts over
        // through startPlayAll. It also resets the icon and the bar.
        mediaPlayer!!.setOnCompletionListener {
            isAllReading = false
            isAllReadingPause = true
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.reset()
                }
                mediaPlayer!!.release()
                mediaPlayer = null
            }
            iv?.setImageResource(R.drawable.hb_bfly_icon)
            progressBar?.progress = 0
        }
        mediaPlayer!!.setOnPreparedListener(StartPlayAllPreparedListener(this, progressBar))
        if (!mediaPlayer!!.isPlaying) {
            try {
                // With a null url the player has no source, so prepareAsync throws
                // IllegalStateException, which the catch below logs.
                if (url != null) {
                    val uri = Uri.parse(url)
                    mediaPlayer!!.setDataSource(this@ReadPictureBookActivity, uri)
                }
                iv?.setImageResource(R.drawable.hb_ztly_icon)
                mediaPlayer!!.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        } else {
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            iv?.setImageResource(R.drawable.hb_bfly_icon)
            startPlayAll(url, iv, progressBar)
        }
        if (isRecording) {
            stopRecord(discard = true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * 结束或者播放失败
     *
     * @param isEnd
     */
    private fun playAudioEndOrFail(isEnd: Boolean) {
        // The player must be non-null here. With isEnd false, a playback-error toast is also
        // shown.
        mediaPlayer!!.setOnCompletionListener(null)
        mediaPlayer!!.setOnErrorListener(null)
        mediaPlayer!!.stop()
        if (!isEnd) {
            ToastUtils.show("音频文件播放异常")
        }
        isPlaying = false
    }

    /**
     * Drops a take in progress (its countdown stops and its recorder is released), shuts down the
     * recorder executor once its queued work is done, and releases the player. It also notifies
     * the book detail screen to refresh and drops pending handler posts so none run after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isRecording) {
            stopRecord(discard = true)
        }
        mExecutorService?.shutdown()
        if (mediaPlayer != null) {
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
        }
        VoiceManager.releaseSound()
        RxBus.send(RefreshPictureBookDetailEvent())
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Adapter callback for a bubble tap. For type 0 it plays url as audio; for any other type it
     * stops audio and opens the video player with url. Either way the previous highlight is
     * dropped, and this bubble becomes the last one.
     */
    override fun clickView(isRead: Int, type: Int, url: String, bubbleId: Int, position: Int) {
        currentBubbleId = bubbleId
        // A bubble with no recording that isn't marked read hides the own-voice button. Otherwise,
        // in readType 1, the button is shown so the take can be replayed.
        if (bubbleVoiceUrlMap!![bubbleId] == null && isRead != 1) {
            findViewById<ImageView>(R.id.ivReadMyVoice).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivFollowRead).isClickable = true
            findViewById<ImageView>(R.id.ivReadMyVoice).isClickable = false
        } else if (readType == 1) {
            findViewById<ImageView>(R.id.ivReadMyVoice).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivReadMyVoice).isClickable = true
            findViewById<ImageView>(R.id.ivFollowRead).isClickable = true
        }
        if (type == 0) {
            startPlayAudio(url, null, null, null)
        } else {
            stopOtherAudio()
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.reset()
                    findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
                }
            }
            // The video path does not go through startPlayAudio, so it reveals the follow-read
            // controls here itself.
            if (readType == 1) {
                findViewById<ImageView>(R.id.ivFollowRead).visibility = View.VISIBLE
                findViewById<CircleProgressBar>(R.id.cpbFollowRead).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivFollowRead).isClickable = true
                findViewById<CircleProgressBar>(R.id.cpbFollowRead).setMaxProgress(100f)
            }
            startActivity(Intent(this@ReadPictureBookActivity, VideoPlayActivity::class.java).putExtra("videoUrl", url))
        }
        // lastIndex takes currentIndex, the page shown, not the position argument.
        adapter.dismissBubbleImmediately(lastIndex, lastBubbleId)
        lastBubbleId = bubbleId
        lastIndex = currentIndex
    }

    /**
     * 等级处理逻辑
     * @param sourceRecording
     * @param recording
     */
    internal fun dealGradeLogic(sourceRecording: String, recording: String) {
        // Asks the server to score recording against sourceRecording. A null score shows zero
        // stars, and errors are only logged.
        ServiceManager.pictureBookService.getFollowReadScore(PreferenceUtil.getUserInfo()?.token ?: "", sourceRecording, recording)
                .bindThreadAndLifeCycle(this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            showGradePop(it.data ?: 0)
                        }
                )
    }

    /**
     * Shows grade as five stars: grade 3 gives true, true, true, false, false. Grades above 5 fill
     * all five, and 0 or below fill none. The number itself is also shown as text.
     */
    internal fun showGradePop(grade: Int) {
        //设置contentView
        val mPopView = layoutInflater.inflate(R.layout.popview_grade, null)
        val popWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
        popWindow.contentView = mPopView
        popWindow.isOutsideTouchable = true
        val rvGrade = mPopView.findViewById<RecyclerView>(R.id.rvStars)
        rvGrade.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvGrade.adapter = gradeAdapter
        val gradeList = mutableListOf<Boolean>()
        for (i in 0..4) {
            if (i < grade) {
                gradeList.add(true)
            } else {
                gradeList.add(false)
            }
        }
        gradeAdapter.setNewData(gradeList)
        mPopView.findViewById<TextView>(R.id.tvStartCount).text = grade.toString().plus("")
        mPopView.findViewById<ImageView>(R.id.ivCloseGrade).setOnClickListener {
            popWindow.dismiss()
        }
        popWindow.setBackgroundDrawable(null)
        popWindow.showAtLocation(findViewById<PercentLinearLayout>(R.id.contentLL), Gravity.BOTTOM, 0, 0)
    }

    /**
     * Opens the whole-page audio popup and starts playing pageAudio at once. Closing the popup
     * resets both flags and releases the player.
     */
    private fun showReadAllPop() {
        //设置contentView
        val mPopView = layoutInflater.inflate(R.layout.popview_all_read, null)
        mReadAllPopWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mReadAllPopWindow!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        mReadAllPopWindow!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        mReadAllPopWindow!!.contentView = mPopView
        mReadAllPopWindow!!.isOutsideTouchable = false
        mPopView.findViewById<ImageView>(R.id.ivAllReadClose).setOnClickListener {
            mReadAllPopWindow!!.dismiss()
            isAllReading = false
            isAllReadingPause = true
            if (mediaPlayer != null) {
                mediaPlayer?.reset()
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }
        mPopView.findViewById<SeekBar>(R.id.progressBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Seeks only while playback is live, then resumes from the new position.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isAllReading) {
                    mediaPlayer?.seekTo(seekBar.progress)
                    mediaPlayer?.start()
                }
            }
        })
        mPopView.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            if (isAllReading) {
                if (isAllReadingPause) {
                    mediaPlayer?.start()
                    mPopView.findViewById<ImageView>(R.id.iv_play)?.setImageResource(R.drawable.hb_ztly_icon)
                } else {
                    mediaPlayer?.pause()
                    mPopView.findViewById<ImageView>(R.id.iv_play)?.setImageResource(R.drawable.hb_bfly_icon)
                }
                // The flag flips after the action, so it then holds the state just entered.
                isAllReadingPause = !isAllReadingPause
            } else {
                startPlayAll(pageAudio, mPopView.findViewById<ImageView>(R.id.iv_play), mPopView.findViewById(R.id.progressBar))
            }
        }
        mReadAllPopWindow!!.setBackgroundDrawable(null)
        mReadAllPopWindow!!.showAtLocation(findViewById<PercentLinearLayout>(R.id.contentLL), Gravity.BOTTOM, 0, 0)
        startPlayAll(pageAudio, mPopView.findViewById<ImageView>(R.id.iv_play), mPopView.findViewById(R.id.progressBar))
    }

    /**
     * Result popup after a plain reading, where bbNum is the reward. For role 0 or a zero reward
     * it shows only a completion title. Closing it also closes the screen.
     */
    internal fun showReadedPop(bbNum: Int) {
        //设置contentView
        val mPopView = layoutInflater.inflate(R.layout.popview_book_readed, null)
        val popupWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.contentView = mPopView
        popupWindow.isOutsideTouchable = true
        val fallObject = FallObject.Builder(resources.getDrawable(R.drawable.lxstar_icon))
                .setSpeed(10, true)
                .setSize(120, 120, true)
                .setWind(5, true, true).build()
        val fallingView = mPopView.findViewById<FallingView>(R.id.readFallingView)
        fallingView.addFallObject(fallObject, 120)
        if (getUserInfo()?.role==0||bbNum==0){
            mPopView.findViewById<TextView>(R.id.tvReadOrRank).text = "阅读完成"
            mPopView.findViewById<TextView>(R.id.tvReadBbNum).visibility = View.GONE
            mPopView.findViewById<TextView>(R.id.tv_bbb).visibility = View.GONE
        }else{
            mPopView.findViewById<TextView>(R.id.tvReadBbNum).text = "" + bbNum
        }

        mPopView.findViewById<ImageView>(R.id.ivReadClose).setOnClickListener {
            popupWindow.dismiss()
            finish()
        }
        popupWindow.setBackgroundDrawable(null)
        popupWindow.showAtLocation(findViewById<PercentLinearLayout>(R.id.contentLL), Gravity.BOTTOM, 0, 0)
    }

    /**
     * Result popup after follow-reading. With unReadCount 0 it shows completion with the reward,
     * or a plain title when the reward is 0, plus falling stars. Any other count shows the
     * followed and unfollowed numbers, and a count above 0 also hides the next-book and ranking
     * buttons.
     */
    internal fun showFollowReadedPop(doneFollowReadResp: DoneFollowReadResp) {
        //设置contentView
        val mPopView = layoutInflater.inflate(R.layout.popview_repeated, null)
        val popupWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.contentView = mPopView
        popupWindow.isOutsideTouchable = true
        if (doneFollowReadResp.unReadCount > 0) {
            mPopView.findViewById<TextView>(R.id.tvNextBook).visibility = View.GONE
            mPopView.findViewById<TextView>(R.id.tvAddRank).visibility = View.GONE
        }
        if (doneFollowReadResp.unReadCount == 0) {
            mPopView.findViewById<LinearLayout>(R.id.llUnRead).visibility = View.GONE
            if (doneFollowReadResp.reward == 0) {
                mPopView.findViewById<TextView>(R.id.tvReadOrFollowRead).text = "跟读完成"
                mPopView.findViewById<TextView>(R.id.tvBbNum).visibility = View.GONE
                mPopView.findViewById<TextView>(R.id.tvReadOrFollowReadBbb).visibility = View.GONE
            } else {
                mPopView.findViewById<TextView>(R.id.tvBbNum).text = "" + doneFollowReadResp.reward
            }
            val fallObject = FallObject.Builder(resources.getDrawable(R.drawable.lxstar_icon))
                    .setSpeed(10, true)
                    .setSize(120, 120, true)
                    .setWind(5, true, true).build()
            val fallingView = mPopView.findViewById<FallingView>(R.id.fallingView)
            fallingView.addFallObject(fallObject, 120)
            // 5秒后停止飘落动画
            mHandler.postDelayed({
                // Runs 5 s later on the main thread. onDestroy clears pending posts, and this
                // check skips a popup that is already closed.
                if (popupWindow.isShowing) {
                    fallingView.visibility = View.GONE
                }
            }, 5000)
        } else {
            mPopView.findViewById<TextView>(R.id.tvReadOrFollowRead).text = "跟读未完成"
            mPopView.findViewById<TextView>(R.id.tvBbNum).visibility = View.GONE
            mPopView.findViewById<TextView>(R.id.tvReadOrFollowReadBbb).visibility = View.GONE
            mPopView.findViewById<TextView>(R.id.tvNextBook).visibility = View.GONE

            mPopView.findViewById<TextView>(R.id.tvReaded).text = "已跟读：" + doneFollowReadResp.readCount
            mPopView.findViewById<TextView>(R.id.tvUnRepeaded).text = "未跟读：" + doneFollowReadResp.unReadCount
        }

        // The homework button appears only when both isHomework and payHomework are 1.
        if (doneFollowReadResp.isHomework == 1 && doneFollowReadResp.payHomework == 1) {
            mPopView.findViewById<TextView>(R.id.tvPayHomework).setOnClickListener(PayHomeworkClickListener(this, mPopView))
        } else {
            mPopView.findViewById<TextView>(R.id.tvPayHomework).visibility = View.GONE
        }

        mPopView.findViewById<TextView>(R.id.tvNextBook).setOnClickListener {
            popupWindow.dismiss()
            // A nextPictureBookId of -1 means there is no next book. The screen finishes either
            // way.
            if (doneFollowReadResp.nextPictureBookId != -1) {
                startActivity(Intent(this@ReadPictureBookActivity, PictureBookDetailActivity::class.java)
                        .putExtra("key_picture_book_id", doneFollowReadResp.nextPictureBookId)
                        .putExtra("key_book_index", index)
                        .putExtra("key_cid", classId))
            } else {
                Toast.makeText(this@ReadPictureBookActivity, "没有更多任务了", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
        mPopView.findViewById<TextView>(R.id.tvAddRank).setOnClickListener(AddToRankingClickListener(this, doneFollowReadResp, mPopView))
        mPopView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            popupWindow.dismiss()
            finish()
        }
        popupWindow.showAtLocation(findViewById<PercentLinearLayout>(R.id.contentLL), Gravity.BOTTOM, 0, 0)
    }

    /**
     * Shows description as a toast, plus a completion popup with the ranking notice in place of
     * the reward. Closing the popup closes the screen.
     */
    private fun showRankedPop(description: String) {
        Toast.makeText(this@ReadPictureBookActivity, description, Toast.LENGTH_SHORT).show()
        //设置contentView
        val mPopView = layoutInflater.inflate(R.layout.popview_book_readed, null)
        val popupWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.contentView = mPopView
        popupWindow.isOutsideTouchable = true
        mPopView.findViewById<TextView>(R.id.tvReadBbNum).visibility = View.GONE
        mPopView.findViewById<TextView>(R.id.tvReadOrRank).text = "跟读完成"
        mPopView.findViewById<TextView>(R.id.tv_bbb).visibility = View.GONE
        mPopView.findViewById<TextView>(R.id.tvRanked).visibility = View.VISIBLE
        mPopView.findViewById<ImageView>(R.id.ivReadClose).setOnClickListener {
            popupWindow.dismiss()
            finish()
        }
        popupWindow.setBackgroundDrawable(null)
        popupWindow.showAtLocation(findViewById<PercentLinearLayout>(R.id.contentLL), Gravity.BOTTOM, 0, 0)
    }

    /**
     * Reports that bookId was read. A null reward shows the popup without a reward. An error shows
     * a retry toast and keeps the screen open.
     */
    private fun doneRead() {
        ServiceManager.pictureBookService
                .doneReadPictureBook(DoneReadPictureBookReq(token = PreferenceUtil.getUserInfo()?.token ?: "", pictureBookId = bookId))
                .bindThreadAndLifeCycle(this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            Toast.makeText(this, "阅读全文出现异常，请重试", Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            showReadedPop(it.data ?: 0)
                        }
                )
    }

    /**
     * Hides the follow-read controls, then uploads the take with its content MD5. A success stores
     * the recording's URL and counts the bubble.
     */
    private fun followRead(bubbleId: Int, audioFile: File) {
        adapter.dismissBubble(currentIndex, bubbleId)
        findViewById<ImageView>(R.id.ivFollowRead).visibility = View.INVISIBLE
        findViewById<CircleProgressBar>(R.id.cpbFollowRead).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivReadMyVoice).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivFollowRead).isClickable = false
        findViewById<ImageView>(R.id.ivReadMyVoice).isClickable = false
        // the take belongs to the page it was recorded on, whatever page shows when the upload ends
        val pageId = pages!![currentIndex].pageId
        // The object key is audio/ plus the local file name, for example audio/1700000000000.mp3.
        val objectKey = "audio/" + audioFile.name
        val put = PutObjectRequest("babamu", objectKey, audioFile.absolutePath)
        // The local file is stored per bubble before the upload result is known.
        bubbleVoiceFileMap!![bubbleId] = audioFile
        val metadata = ObjectMetadata()
        metadata.contentType = "audio/*"
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(audioFile.absolutePath)
        put.metadata = metadata
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { _, _, _ -> }
        OssManager.oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // Builds a public URL for the object key. The map write, the count and the score
                // request then run on the main thread.
                val url = OssManager.oss.presignPublicObjectURL("babamu", objectKey)
                // 上传回调不在主线程
                runOnUiThread {
                    bubbleVoiceUrlMap!![bubbleId] = url
                    updateFollowedNumberByPageId(pageId, bubbleId)
                    if (scoreStatus == 1) {
                        // A missing source audio is sent as an empty string.
                        dealGradeLogic(bubbleSourceVoiceUrlMap!![bubbleId] ?: "", url)
                    }
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                clientException?.printStackTrace()
                serviceException?.printStackTrace()
                // the take is neither kept nor counted: the user is told, and can record the bubble again
                runOnUiThread { ToastUtils.show("录音上传失败") }
            }
        })
    }

    /**
     * 完成跟读请求
     */
    private fun doneFollowRead() {
        // Reports follow-reading of productId. A null body shows nothing, and errors are only
        // logged.
        ServiceManager.pictureBookService.doneFollowRead(DoneFollowReadReq(PreferenceUtil.getUserInfo()?.token ?: "", productId))
                .bindThreadAndLifeCycle(this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.data?.let { resp -> showFollowReadedPop(resp) }
                        }
                )
    }

    /**
     * Limits a take to 120 s, ticking every 50 ms.
     */
    private fun countDown() {
        countDownTimer = object : CountDownTimer(1000 * 120, 50) {
            override fun onTick(millisUntilFinished: Long) {
                // Progress is the elapsed share as a percent: with 30000 ms left, (120000 − 30000)
                // / 120000 × 100 = 75.
                val progress = (120 * 1000 - millisUntilFinished) / ((120 * 1000).toFloat()) * 100
                findViewById<CircleProgressBar>(R.id.cpbFollowRead).setProgress(progress)
                // Each tick also resets the player, which cuts off any playback started during the
                // take.
                if (mediaPlayer != null) {
                    mediaPlayer!!.reset()
                    findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
                }
            }

            // At the limit the take is kept, as if the user had stopped it.
            override fun onFinish() {
                if (isRecording) {
                    stopRecord(discard = false)
                }
            }
        }.start()
    }

    /**
     * A 3 s timer whose tick and finish do nothing. Each play request restarts it, and the
     * prepared listener cancels it.
     */
    private fun countDownForAudio() {
        countDownTimerForAudio = object : CountDownTimer(3000, 50) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }.start()
    }

    /**
     * Returns null for a page id that onCreate did not seed.
     */
    internal fun findFollowedNumberByPageId(pageId: Int): Int? {
        return bubbleMap!![pageId]
    }

    /**
     * Counts a bubble once for its page: the first call for bubble 15 on a page at 2 makes it 3,
     * and a repeat leaves it at 3. pageId must already be in bubbleMap, or the !! throws.
     */
    internal fun updateFollowedNumberByPageId(pageId: Int, bubbleId: Int) {
        if (bubbles.indexOf(bubbleId) == -1) {
            bubbles.add(bubbleId)
            val nowNumber = bubbleMap!![pageId]!!
            bubbleMap!![pageId] = nowNumber + 1
        }
    }

    /**
     * A 3 s timer with empty handlers. It is started before the pictures load and cancelled when
     * the last page is counted.
     */
    private fun countDownForPics() {
        countDownTimerForPics = object : CountDownTimer(3000, 50) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }.start()
    }

    /**
     * Loads each page's picture (picture, else pageUrl) as a bitmap to record its width-to-height
     * ratio; an 800 by 600 picture stores 1.333. Every callback adds to downloadPics, and the one
     * that reaches pages.size calls displayBook. With no pages, displayBook is never called.
     */
    private fun downloadAllPics() {
        if (!downloadPicExcuted) {
            downloadPicExcuted = true
            countDownForPics()
            for (i in 0 until pages!!.size) {
                var url = ""
                if (!TextUtils.isEmpty(pages!![i].picture)) {
                    url = pages!![i].picture
                } else {
                    url = pages!![i].pageUrl
                }
                Glide.with(this).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // i is a fresh value in each loop pass, so each callback writes its own
                        // page's ratio.
                        pagesMap[pages!![i].pageId] = resource.width * 1F / resource.height
                        downloadPics++
                        if (downloadPics == pages!!.size) {
                            displayBook()
                            countDownTimerForPics?.cancel()
                        }
                    }

                    // A page whose picture fails to load counts too, in the container's shape, so
                    // the book still opens.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        pagesMap[pages!![i].pageId] = containerW * 1F / containerH
                        downloadPics++
                        if (downloadPics == pages!!.size) {
                            displayBook()
                            countDownTimerForPics?.cancel()
                        }
                    }
                })
            }
        }
    }

    /**
     * Runs on every focus change and reads the pager size each time. Only the first call starts
     * the picture loading, using the size read just before.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        containerW = findViewById<CustomViewPager>(R.id.vpBook).width
        containerH = findViewById<CustomViewPager>(R.id.vpBook).height
        downloadAllPics()
    }

    /**
     * In readType 1, back asks for confirmation and never calls the default handler. Otherwise an
     * open read-all popup is closed and its player released before the default back finishes the
     * screen.
     */
    override fun onBackPressed() {
        if (readType == 1) {
            backTipDialog()
        } else {
            if (mReadAllPopWindow != null && mReadAllPopWindow!!.isShowing) {
                mReadAllPopWindow!!.dismiss()
                isAllReading = false
                isAllReadingPause = true
                if (mediaPlayer != null) {
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Gives up the focus requested in stopOtherAudio, passing the same listener instance.
     */
    override fun onStop() {
        super.onStop()
        audioManager.abandonAudioFocus(afChangeListener)
    }

    /**
     * Writes MediaPlayerState as PAUSED to the default preferences, then requests lasting audio
     * focus on the music stream, so other apps holding focus are told they lost it. The no-op
     * listener is made once and kept, so the abandon in onStop matches the request.
     */
    fun stopOtherAudio() {

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        sp.edit().putString("MediaPlayerState", "PAUSED").apply()

        if (afChangeListener == null)
            afChangeListener = AudioManager.OnAudioFocusChangeListener { }
        // 请求得到音频焦点
        audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                // 请求长期的音频焦点
                AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * Confirms leaving the follow-read screen. Confirming finishes it; cancelling only dismisses
     * the dialog.
     */
    private fun backTipDialog() {
        AlertDialog.Builder(this)
                .setMessage("确定要退出当前跟读页面吗?")
                .setPositiveButton("确定") { dialog, which ->
                    dialog.dismiss()
                    finish()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }.create().show()
    }

    /**
     * Fetches the unread bubble count for productId. An error or a null value passes -1 on.
     */
    private fun getFollowReadCount() {
        ServiceManager.pictureBookService.getFollowReadCount(PreferenceUtil.getUserInfo()?.token
                ?: "", productId.toString()).bindThreadAndLifeCycle(this).subscribeBy(
                onError = {
                    it.printStackTrace()
                    finishTipDialog(-1)
                },
                onNext = {
                    finishTipDialog(it.data ?: -1)
                }
        )
    }

    internal fun finishTipDialog(unreadCount: Int) {
        // -1 means there is no server count, so the unread total is computed from bubbleMap and
        // the pages.
        if (-1 == unreadCount) {
            calReadAndUnReadCount()
        } else {
            totalUnReadCount = unreadCount
        }

        var contentStr = "跟读已全部完成，是否完成跟读"

        if (totalUnReadCount > 0) {
            // Zero unread keeps the all-done message; any larger number is shown in it. Confirming
            // calls doneFollowRead.
            contentStr = "目前${totalUnReadCount}未跟读，是否确认完成跟读"
        }

        AlertDialog.Builder(this)
                .setMessage(contentStr)
                .setPositiveButton("确定") { dialog, which ->
                    dialog.dismiss()
                    doneFollowRead()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }.create().show()
    }

    /**
     * A tap outside any bubble stops playback, plays the sound loaded in onCreate and shows a
     * single toast.
     */
    override fun clickOther() {
        stopOtherAudio()
        if (null != mediaPlayer) {
            mediaPlayer!!.reset()
            findViewById<ImageView>(R.id.ivReadMyVoice).setImageResource(R.drawable.hb_bfly_icon)
        }
        VoiceManager.playSound(this)
        showSingle("该点击区域无播放内容")
    }

    var afChangeListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Keeps one toast on the application context and changes its text. Quick repeated taps reuse
     * that toast instead of making new ones.
     */
    fun showSingle(content: String) {
        if (toast != null) {
            toast!!.setText(content)
            toast!!.setDuration(Toast.LENGTH_SHORT)
            toast!!.show()
        } else {
            toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }

    /**
     * The three launchers fill different extras, and onCreate falls back to its defaults for the
     * rest. For example, studentReadBookLaunch leaves productId at -1 and scoreStatus at 0.
     */
    companion object {

        fun studentReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, index: Int, classId: Int, bookSign: Int) {
            context.startActivity(
                    Intent(context, ReadPictureBookActivity::class.java)
                            .putParcelableArrayListExtra("key_page_list", pages)
                            .putExtra("key_bid", bookId)
                            .putExtra("key_read_type", readType)
                            .putExtra("key_book_index", index)
                            .putExtra("key_cid", classId)
                            .putExtra("key_book_sign", bookSign)
            )
        }

        /**
         * Of these launchers, only this one passes productId and scoreStatus, which follow-read
         * completion and scoring use.
         */
        fun studentFollowReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, productId: Int, index: Int, classId: Int, bookSign: Int, scoreStatus: Int) {
            context.startActivity(
                    Intent(context, ReadPictureBookActivity::class.java)
                            .putParcelableArrayListExtra("key_page_list", pages)
                            .putExtra("key_bid", bookId)
                            .putExtra("key_read_type", readType)
                            .putExtra("key_pid", productId)
                            .putExtra("key_book_index", index)
                            .putExtra("key_cid", classId)
                            .putExtra("key_book_sign", bookSign)
                            .putExtra("key_score_status", scoreStatus)
            )
        }

        /**
         * Passes productType and title but no index, class or sign, so bookSign is 0 and the
         * passed title is shown.
         */
        fun productToReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, productType: Int, title: String) {
            context.startActivity(
                    Intent(context, ReadPictureBookActivity::class.java)
                            .putParcelableArrayListExtra("key_page_list", pages)
                            .putExtra("key_bid", bookId)
                            .putExtra("key_read_type", readType)
                            .putExtra("key_product_type", productType)
                            .putExtra("key_title", title)
            )

        }


    }

    /**
     * Sums followed bubbles and bubbleCount over all pages. For example, pages with 4 and 6
     * bubbles and 7 followed give 3 unread. Every page id must be present in bubbleMap for the !!.
     */
    fun calReadAndUnReadCount() {
        // All three totals start again from zero on each call.
        totalCount = 0
        totalReadedCount = 0
        totalUnReadCount = 0

        for (i in 0 until pages!!.size) {

            totalReadedCount += findFollowedNumberByPageId(pages!![i].pageId)!!
            totalCount += pages!![i].bubbleCount
        }
        totalUnReadCount = totalCount - totalReadedCount
    }
}
