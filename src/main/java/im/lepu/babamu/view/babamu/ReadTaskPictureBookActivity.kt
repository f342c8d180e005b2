/*
 * Runs a picture book page by page, for plain reading or for follow-reading, with the page list
 * and mode flags taken from the launch intent. Once the window has focus, every page image is
 * fetched so each page's aspect ratio is known, and only then is the pager built. Bubble taps come
 * back through clickView, which plays the bubble's audio or opens its video. In follow-read mode a
 * take is recorded on a single-thread executor, the main-thread handler receives the result, and
 * followRead uploads it, stores its URL, bumps the page's count and may ask for a grade. One
 * shared MediaPlayer, made and released on demand, serves bubble audio, the user's takes and
 * whole-page playback, and finishing the book posts a completion request that ends in a result
 * popup.
 */
package im.lepu.babamu.view.babamu

import android.Manifest
import android.annotation.SuppressLint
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
import com.tbruyelle.rxpermissions2.RxPermissions

import im.lepu.babamu.R
import im.lepu.babamu.adapter.BookPagerAdapter
import im.lepu.babamu.adapter.GradeAdapter
import im.lepu.babamu.bean.DoneFollowReadResp
import im.lepu.babamu.bean.DoneReadPictureBookReq
import im.lepu.babamu.bean.DoneTaskFollowReadReq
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
import im.lepu.babamu.view.widget.fall.FallObject
import im.lepu.babamu.view.widget.fall.FallingView

import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_read_book.*

class ReadTaskPictureBookActivity : BaseActivity(),
    BookPagerAdapter.ViewClick {

    // Message codes for mHandler. Success, failure and too-short are sent from the recorder
    // executor by stopRecord and recordFail.
    private var RECORD_SUCCESS: Int = 0
    private val PLAY_COMPLETION: Int = 1
    private val RECORD_FAIL: Int = -1
    private val RECORD_TOO_SHORT: Int = -2
    private val PLAY_ERROR: Int = -3
    // When 0, the title passed in the intent is shown and the words button is hidden. Any other
    // value shows the fixed read_book title. A value of 1 also makes Next on the last page submit
    // the read in read mode.
    private var bookSign: Int = 0
    // When 1, Complete just closes the screen without sending any request.
    private var teacherBook: Int = 0
    // When 1, the top-bar button that opens the whole-page audio popup is hidden. The value is
    // also handed to BookPagerAdapter.
    private var productType: Int = 0
    private var title: String = ""

    private lateinit var adapter: BookPagerAdapter
    private var mMediaRecorder: MediaRecorder? = null
    // The take being recorded. It is set on the recorder executor and cleared to null whenever a
    // take is discarded, fails or is too short.
    private var mAudioFile: File? = null
    // Created on the first recording and shut down in onDestroy. Because it is single-threaded,
    // recorder start, stop and release run in the order they were submitted.
    private var mExecutorService: ExecutorService? = null
    // Wall-clock millis, set on the executor when the recorder starts and when it is stopped.
    // Their difference decides whether a take is long enough.
    private var startTime: Long = 0
    private var endTime: Long = 0
    // The two-minute recording timer built by countDown. countDownTimerForAudio is the
    // three-second timer from countDownForAudio.
    private var countDownTimer: CountDownTimer? = null
    private var countDownTimerForAudio: CountDownTimer? = null

    // Replaced in onCreate by the intent's page list, which must be present, since the rest of the
    // class dereferences it with !!.
    private var pages: ArrayList<Page>? = ArrayList()

    // Shared by bubble audio, take replay and whole-page playback. The error and completion
    // listeners null it after release, and each start path creates a new one when it is null.
    internal var mediaPlayer: MediaPlayer? = MediaPlayer()

    private val mFilePath: String = Environment.getExternalStorageDirectory().absolutePath + "/audio/"

    // Separate from MediaPlayer.isPlaying. Inside mediaPlayer?.run blocks, the same name resolves
    // to the player's own property instead.
    private var isPlaying = false

    private val mAudioFiles: List<File> = ArrayList()

    // Kept so that onBackPressed can close the whole-page popup and stop its playback.
    private var mReadAllPopWindow: PopupWindow? = null

    // Sent with both completion requests.
    private var bookId = -1
    // When 1, recording, take replay and the submit dialog are on. When 0, Next stays visible on
    // the last page, where it submits or closes.
    internal var readType = -1
    // Only passed on to the next book's detail screen from the follow-read result popup.
    private var index: Int = 0
    // The bubble tapped last, and the one a finished take is uploaded for. lastBubbleId and
    // lastIndex hold the bubble and page tapped before it, so that bubble's highlight can be
    // dismissed. -1 means none yet.
    private var currentBubbleId = -1
    private var lastBubbleId = -1
    internal var isRecording = false
    // Counts page images that have loaded or failed. The pager is built when this reaches
    // pages.size.
    private var downloadPics = 0

    // onCreate gives every page id an entry of 0. updateFollowedNumberByPageId and the count
    // labels rely on that entry through !!.
    private var bubbleMap = HashMap<Int, Int>()          // 特定页面跟读气泡数
    private val bubbles: MutableList<Int> = ArrayList() // 已跟读气泡id集合
    internal var bubbleVoiceUrlMap = HashMap<Int, String>() // 用户跟读语音地址map
    private var bubbleSourceVoiceUrlMap = HashMap<Int, String>() // 源语音地址map
    private var bubbleVoiceFileMap = HashMap<Int, File>() // 跟读文件map
    // Handed to BookPagerAdapter by reference in displayBook.
    private var pagesMap = HashMap<Int, Float>()         // 特定页面宽高比map
    private var currentIndex: Int = 0
    // The ViewPager size, read on every focus change. The value at build time goes to the adapter
    // and is used as the ratio for pages whose image failed to load.
    private var containerW: Int = 0
    private var containerH: Int = 0
    // Whole-page audio URL of the page on screen. When it is empty, the read-all button shows a
    // toast instead of the popup.
    private var pageAudio: String = ""
    private var gradeAdapter: GradeAdapter = GradeAdapter(null)
    private var lastIndex = -1
    // Whole-page playback state. The prepared listener sets reading true and paused false.
    // Completion, closing the popup or Back set reading false and paused true, so the next play
    // tap starts over.
    internal var isAllReading = false
    internal var isAllReadingPause = false
    private var downloadPicExcuted = false
    // Only studentFollowReadBookLaunch sends this. A value of 1 asks for a grade after each
    // successful upload.
    private var scoreStatus = 0

    // Created during activity construction, so messages are handled on the main thread. recordFail
    // and stopRecord post from the recorder executor, and this hop is what lets the Toast and the
    // views be touched.
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Posted by stopRecord only for a kept take of at least one second. The file is
                // uploaded for whichever bubble is current when the message is handled, and replay
                // becomes clickable.
                RECORD_SUCCESS -> {
                    ToastUtils.show("录音成功")
                    mAudioFile?.apply {
                        val ivReadMyVoice = findViewById<ImageView>(R.id.ivReadMyVoice)
                        ivReadMyVoice.isClickable = true
                        followRead(currentBubbleId, this)
                    }
                }
                RECORD_FAIL -> ToastUtils.show("录音失败")
                RECORD_TOO_SHORT -> {
                    ToastUtils.show("录制时间太短")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Here the code only reads extras and seeds the bubble maps. The pager is built later by
        // displayBook, once downloadAllPics has every page's image ratio.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_book)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        VoiceManager.loadSound(this)
        // audioManager is lateinit, and stopOtherAudio at the end of onCreate uses it, so it must
        // be set before that call.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        pages = intent.getParcelableArrayListExtra("key_page_list")
        bookId = intent.getIntExtra("key_bid", -1)
        readType = intent.getIntExtra("key_read_type", -1)
        index = intent.getIntExtra("key_book_index", 0)
        bookSign = intent.getIntExtra("key_book_sign", 0)
        teacherBook = intent.getIntExtra("key_teacher_book", 0)
        productType = intent.getIntExtra("key_product_type", 0)
        // A missing title gives an empty string. It is shown only when bookSign is 0.
        title = intent.getStringExtra("key_title") ?: ""
        scoreStatus = intent.getIntExtra("key_score_status", 0)

        if (productType == 1) {
            // This hides the button whose callback opens the whole-page audio popup.
            readPictureBookTopBar.findViewById<ImageView>(R.id.toLeftActionRight).visibility = View.GONE
        }

        initListener()
        if (bookSign == 0) {
            readPictureBookTopBar.findViewById<ImageView>(R.id.actionRight).visibility = View.INVISIBLE
            readPictureBookTopBar.setTitle(title)
        } else {
            readPictureBookTopBar.setTitle(resources.getString(R.string.read_book))
        }

        llCountContent.visibility = View.GONE

        // Seeds the counts. Every page starts at 0, and each bubble already read on the server
        // (isRead 1) gets its earlier recording URL and is counted. For example, a page with
        // bubbles 11 and 12, where only 11 has isRead 1, ends with count 1 and a URL for 11. Every
        // bubble's source audio URL is kept for grading.
        pages!!.forEach {
            bubbleMap[it.pageId] = 0
            it.bubbles.forEach { bubble ->
                bubbleSourceVoiceUrlMap[bubble.bubbleId] = bubble.file
                if (bubble.isRead == 1) {
                    bubbleVoiceUrlMap[bubble.bubbleId] = bubble.recording
                    updateFollowedNumberByPageId(it.pageId, bubble.bubbleId)
                }
            }
        }
        // Takes audio focus as soon as the screen opens.
        stopOtherAudio()
    }

    // Wires the top bar and the bottom controls once, from onCreate. Every handler reads the
    // shared fields at tap time.
    private fun initListener() {
        readPictureBookTopBar.setOnRightClickCallback {
            // Opens the words screen for the page on screen, passing its page id. This button is
            // hidden when bookSign is 0.
            startActivity(Intent(this, WordsActivity::class.java).putExtra("key_bpid", pages?.get(currentIndex)?.pageId as Serializable?))
        }

        readPictureBookTopBar.setOnLeftClickCallback {
            onBackPressed()
        }

        readPictureBookTopBar.setOnToLeftRightClickCallback {
            if (TextUtils.isEmpty(pageAudio)) {
                Toast.makeText(this, "未设置播放音频", Toast.LENGTH_SHORT).show()
            } else {
                showReadAllPop()
            }
        }

        // One button starts and stops a take. A tap while recording keeps the take (discard
        // false). Otherwise both permissions are requested first, and recording starts only if
        // both are granted.
        ivFollowRead.setOnClickListener {
            if (isRecording) {
                stopRecord(false)
            } else {
                // recording needs the microphone and the storage the take is written to
                RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                        .subscribe { granted -> if (granted) startRecord() else ToastUtils.show(getString(R.string.denied)) }
            }
        }

        ivReadMyVoice.setOnClickListener {
            // Replays the user's own take for the current bubble, in follow-read mode only, when
            // an uploaded URL exists and nothing is recording. The URL goes in as the recording
            // argument, so the replay icon switches to pause.
            if (readType == 1) {
                if (bubbleVoiceUrlMap[currentBubbleId] != null && !isRecording && !isPlaying) {
                    startPlayAudio(null, bubbleVoiceUrlMap[currentBubbleId], null, null)
                }
            }
        }

        ivNext.setOnClickListener {
            // Advances one page by setting the pager item, which then fires onPageSelected. On the
            // last page only read mode reacts, through dealNextOperation behind a double-tap
            // guard. In the other mode Next is hidden there and Complete takes over.
            if (currentIndex < pages!!.size - 1) {
                currentIndex++
                vpBook.currentItem = currentIndex
            } else if (readType == 0) {
                if (currentIndex == pages!!.size - 1) {
                    if (!ClickUtil.isFastDoubleClick(1f)) {
                        dealNextOperation()
                    }
                }
            }
        }

        ivPrevious.setOnClickListener {
            // Steps back one page. On page 0 nothing happens.
            if (currentIndex > 0) {
                currentIndex--
                vpBook.currentItem = currentIndex
            }
        }

        tvComplete.setOnClickListener {
            // Complete works like this: teacher books and users with role 0 just close. Otherwise,
            // follow-read mode asks for confirmation before submitting, and read mode submits at
            // once.
            if (!ClickUtil.isFastDoubleClick(1f)) {
                if (teacherBook != 1) {
                    val userInfo = this@ReadTaskPictureBookActivity.userInfo
                    if (userInfo != null && userInfo.role == 0) {
                        finish()
                    } else {
                        if (readType == 1) {
                            finishTipDialog()
                        } else {
                            doneRead()
                        }
                    }
                } else {
                    finish()
                }
            }
        }
    }

    // Runs from Next on the last page in read mode. A book with bookSign 1 is submitted as read;
    // any other value closes the screen without a request.
    private fun dealNextOperation() {
        if (readType == 0 && bookSign == 1) {
            doneRead()
        } else {
            finish()
        }
    }

    // Builds the pager after every page image has been measured, and runs once because
    // downloadAllPics calls it once. A second call would add another page-change listener and
    // replace the adapter. The labels for page 0 are set directly here, because setting item 0 on
    // a fresh pager does not fire onPageSelected.
    @SuppressLint("SetTextI18n")
    private fun displayBook() {
        // Example: bubbleCount 5 with 2 followed shows 2 and 3. The else branch covers a page with
        // no count entry, which onCreate does not leave.
        if (bubbleMap[pages!![0].pageId] != null) {
            tvFollowedRead.text = "已跟读：${bubbleMap[pages!![0].pageId]}"
            tvUnFollowRead.text = "未跟读：${pages!![0].bubbleCount - bubbleMap[pages!![0].pageId]!!}"
        } else {
            tvFollowedRead.text = "已跟读：0"
            tvUnFollowRead.text = "未跟读：${pages!![0].bubbleCount}"
        }

        vpBook.setCanScroll(true)

        // Taps on the page area outside any bubble go to clickOther, which stops playback and
        // shows a toast.
        prl_content.setOnClickListener {
            clickOther()
        }

        vpBook.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            @SuppressLint("SetTextI18n")
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            @SuppressLint("SetTextI18n")
            override fun onPageSelected(position: Int) {
                ivFollowRead.visibility = View.INVISIBLE
                cpbFollowRead.visibility = View.INVISIBLE
                ivReadMyVoice.visibility = View.INVISIBLE
                ivFollowRead.isClickable = false
                ivReadMyVoice.isClickable = false
                currentIndex = position
                // Positions are 0-based, so position 2 of 8 pages shows 3 of 8.
                tvIndicator.text = String.format(getString(R.string.indicator), position + 1, pages!!.size)
                val pageId = pages!![position].pageId
                pageAudio = pages!![position].pageAudio
                tvFollowedRead.text = String.format("已跟读：%d", bubbleMap[pageId])
                tvUnFollowRead.text = String.format("未跟读：%d", pages!![position].bubbleCount - bubbleMap[pageId]!!)
                if (mediaPlayer != null) {
                    // reset rather than release, so the same player object can take a new data
                    // source later.
                    mediaPlayer?.reset()
                    ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
                }
                if (isRecording) {
                    stopRecord(true)
                }
                adapter.dismissBubbleImmediately(lastIndex, lastBubbleId)
                if (position == 0) {
                    ivPrevious.setImageResource(R.drawable.hb_pre02_icon)
                } else {
                    ivPrevious.setImageResource(R.drawable.hb_pre_icon)
                }
                // On the last page, read mode keeps Next, which submits or closes. Any other mode
                // swaps Next for Complete.
                if (pages!!.size == position + 1) {
                    if (readType == 0) {
                        ivNext.visibility = View.VISIBLE
                        tvComplete.visibility = View.GONE
                    } else {
                        ivNext.visibility = View.GONE
                        tvComplete.visibility = View.VISIBLE
                    }
                } else {
                    ivNext.visibility = View.VISIBLE
                    tvComplete.visibility = View.GONE
                }
            }
        })

        // The adapter gets pagesMap by reference and the container size at this moment, so it can
        // size each page from its ratio. Setting viewClick routes bubble and empty-area taps back
        // to clickView and clickOther.
        adapter = BookPagerAdapter(this, pages!!)
        adapter.pagesMap = pagesMap
        adapter.setProductType(productType)
        adapter.setContainerWH(containerW, containerH)
        vpBook.adapter = adapter
        vpBook.currentItem = 0
        tvIndicator.text = String.format(getString(R.string.indicator), 1, pages!!.size)
        adapter.viewClick = this

        // After this, only onPageSelected updates pageAudio, so the first page's audio must be set
        // here.
        pageAudio = pages!![0].pageAudio
        // a one-page book to follow-read: its only page is also its last, and onPageSelected never runs for it
        if (pages!!.size == 1 && readType != 0) {
            ivNext.visibility = View.GONE
            tvComplete.visibility = View.VISIBLE
        }
    }

    // Starts a take for currentBubbleId. The recorder work goes to the executor, while the flag,
    // the two-minute countdown and the bubble highlight change at once on the main thread. So
    // isRecording is already true before the recorder has actually started.
    internal fun startRecord() {
        // A clip that is playing is stopped before recording begins.
        if (mediaPlayer != null) {
            mediaPlayer?.reset()
            ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor()
        }

        mExecutorService?.submit(Runnable {
            // Releasing first frees any recorder left from an earlier take before a new one
            // replaces the field.
            releaseRecorder()
            recordOperation()
        })

        isRecording = true
        countDown()
        // Switching bubbles removes the old highlight; recording the same bubble again keeps it.
        if (lastBubbleId != currentBubbleId) {
            adapter.dismissBubble(lastIndex, lastBubbleId)
        }
        adapter.showBubble(currentIndex, currentBubbleId)
    }

    // Runs on the executor. A second call finds null and does nothing.
    private fun releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder?.release()
            mMediaRecorder = null
        }
    }

    // Runs on the executor thread. Each take gets a new file under mFilePath, named by the current
    // millis. The recorder is set up in the order MediaRecorder requires: source, output format,
    // encoder settings, output file, then prepare and start.
    private fun recordOperation() {
        mMediaRecorder = MediaRecorder()
        mAudioFile = File(mFilePath + System.currentTimeMillis() + ".mp3")
        // mkdirs creates the audio directory on first use. Its result is not checked; a missing
        // directory shows up as an exception from createNewFile and ends in recordFail.
        mAudioFile!!.parentFile.mkdirs()
        try {
            mAudioFile!!.createNewFile()
            mMediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)//设置麦克风
            mMediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mMediaRecorder?.setAudioSamplingRate(44100)
            mMediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mMediaRecorder?.setAudioEncodingBitRate(96000)
            mMediaRecorder?.setOutputFile(mAudioFile!!.absolutePath)
            mMediaRecorder?.prepare()
            mMediaRecorder?.start()
            // startTime is set only after start succeeds, so stopRecord measures from the moment
            // capture is running.
            startTime = System.currentTimeMillis()

        } catch (e: Exception) {
            e.printStackTrace()
            recordFail()
        }

    }

    // Call only after startRecord, since countDownTimer is dereferenced with !!. Passing true
    // discards the take, as does a recorder that failed to start (recordFail told so). Otherwise
    // the length is checked in whole seconds by integer division: 999 ms gives 0 and counts as too
    // short, 1500 ms gives 1 and is accepted. The recorder is stopped on the executor that made and
    // started it, after it: a stop tapped at once reads this take's startTime and leaves no
    // recorder started behind it.
    internal fun stopRecord(discard: Boolean) {
        countDownTimer!!.cancel()
        cpbFollowRead.setProgress(0f)
        mExecutorService?.submit(Runnable {
            mMediaRecorder?.reset()
            endTime = System.currentTimeMillis()
            if (discard || mAudioFile == null) {
                mAudioFile = null
            } else if ((endTime - startTime) / 1000 >= 1) {
                mHandler.sendEmptyMessage(RECORD_SUCCESS)
            } else {
                mAudioFile = null
                mHandler.sendEmptyMessage(RECORD_TOO_SHORT)
            }
            releaseRecorder()
        })
        isRecording = false

    }

    // Runs on the executor. The handler shows the failure toast on the main thread.
    private fun recordFail() {
        mAudioFile = null
        mHandler.sendEmptyMessage(RECORD_FAIL)
    }

    @SuppressLint("SetTextI18n")
    private fun startPlayAudio(url: String?, recording: String?, file: File?, afd: AssetFileDescriptor?) {
        if (countDownTimerForAudio != null) {
            countDownTimerForAudio?.cancel()
        }
        countDownForAudio()

        // Requesting audio focus here asks other apps to stop their playback first.
        stopOtherAudio()

        if (readType == 1 && afd == null) {
            ivFollowRead.visibility = View.VISIBLE
            cpbFollowRead.visibility = View.VISIBLE
            ivFollowRead.isClickable = true
            cpbFollowRead.setMaxProgress(100f)
        }

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }

        // On error the player is released and nulled. Returning false makes MediaPlayer also call
        // the completion listener, whose mediaPlayer?.run then finds null and does nothing.
        mediaPlayer?.setOnErrorListener { _, _, _ ->
            mediaPlayer?.run {
                release()
                mediaPlayer = null
                ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
                if (afd == null) {
                    adapter.dismissBubble(lastIndex, lastBubbleId)
                }
            }
            false
        }

        mediaPlayer?.setOnInfoListener { _, _, _ -> false }

        // 播放音频结束回调
        mediaPlayer?.setOnCompletionListener {
            // isPlaying here is the player's own property, reached through run. After release the
            // field is nulled, so the next start path builds a new player. Read mode dismisses the
            // current bubble when its clip ends; follow-read mode leaves it shown for recording.
            mediaPlayer?.run {
                if (isPlaying) {
                    reset() // 把各项参数恢复到初始状态
                }
                release() // 释放资源
                mediaPlayer = null
                ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
                if (afd == null) {
                    if (readType == 0) {
                        adapter.dismissBubble(currentIndex, currentBubbleId)
                    }
                    if (currentBubbleId != lastBubbleId) {
                        adapter.dismissBubble(lastIndex, lastBubbleId)
                    }
                }
            }
        }

        // 设置异步准备的监听器
        mediaPlayer?.setOnPreparedListener {
            if (countDownTimerForAudio != null) {
                countDownTimerForAudio?.cancel()
            }

            // Playback is about to start, so a take that began while the clip was preparing is
            // dropped.
            if (isRecording) {
                stopRecord(true)
            }
            mediaPlayer!!.start()
        }

        if (!mediaPlayer!!.isPlaying) {
            // 设置音频路径并准备播放音频
            try {
                if (file != null) {
                    mediaPlayer?.setDataSource(file.absolutePath)
                } else if (url != null) {
                    val uri = Uri.parse(url)
                    mediaPlayer?.setDataSource(this, uri)
                } else if (recording != null) {
                    val uri = Uri.parse(recording)
                    mediaPlayer?.setDataSource(this, uri)
                } else if (afd != null) {
                    mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
                mediaPlayer?.prepareAsync()
                // The pause icon is shown only for the user's takes, passed as file or recording.
                // Bubble source audio leaves the replay icon alone.
                if (file != null || recording != null) ivReadMyVoice.setImageResource(R.drawable.hb_ztly_icon)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        } else {
            // This recursion goes one level deep: the new player is not playing, so the repeated
            // call takes the first branch.
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
            this.startPlayAudio(url, recording, file, afd)
        }

        // Runs as soon as prepareAsync is queued, so a take in progress is dropped even before the
        // clip starts.
        if (isRecording) {
            stopRecord(true)
        }
    }

    // Plays the page's whole audio for the read-all popup. It mirrors startPlayAudio but drives
    // the popup's play icon and seek bar instead of the bubble controls. Errors release and null
    // the player without touching the icon or the playback flags.
    private fun startPlayAll(url: String?, iv: ImageView?, progressBar: SeekBar?) {
        if (countDownTimerForAudio != null) {
            countDownTimerForAudio?.cancel()
        }
        countDownForAudio()

        stopOtherAudio()

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }

        mediaPlayer!!.setOnErrorListener { _, _, _ ->
            mediaPlayer?.run {
                release()
                mediaPlayer = null
            }
            false
        }

        mediaPlayer!!.setOnInfoListener { _, _, _ -> false }

        // 播放音频结束回调
        mediaPlayer!!.setOnCompletionListener {
            // When playback ends, reading goes false and paused goes true. The next play tap then
            // sees that nothing is live and starts a fresh playback through startPlayAll.
            isAllReading = false
            isAllReadingPause = true
            if (mediaPlayer != null) {
                mediaPlayer?.run {
                    if (isPlaying) {
                        reset() // 把各项参数恢复到初始状态
                    }
                    release() // 释放资源
                    mediaPlayer = null
                }
            }
            iv?.setImageResource(R.drawable.hb_bfly_icon)
            progressBar?.progress = 0
        }

        // 设置异步准备的监听器
        mediaPlayer!!.setOnPreparedListener {
            countDownTimerForAudio?.cancel()
            isAllReading = true
            isAllReadingPause = false
            // The seek bar's max becomes the duration in milliseconds, the same unit seekTo takes
            // in the popup.
            progressBar?.max = it.duration
            it.start()
        }

        if (!mediaPlayer!!.isPlaying) {
            // 设置音频路径并准备播放音频
            try {
                if (url != null) {
                    val uri = Uri.parse(url)
                    mediaPlayer?.setDataSource(this, uri)
                }
                // The pause icon goes up before preparation finishes.
                iv?.setImageResource(R.drawable.hb_ztly_icon)
                mediaPlayer?.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        } else {
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            iv?.setImageResource(R.drawable.hb_bfly_icon)
            this.startPlayAll(url, iv, progressBar)
        }
        if (isRecording) {
            stopRecord(true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Detaches both listeners, stops the player, shows an error toast when isEnd is false, and
    // clears the isPlaying field. mediaPlayer must be non-null.
    private fun playAudioEndOrFail(isEnd: Boolean) {
        mediaPlayer!!.setOnCompletionListener(null)
        mediaPlayer!!.setOnErrorListener(null)
        mediaPlayer!!.stop()
        if (!isEnd) ToastUtils.show("音频文件播放异常")
        isPlaying = false
    }

    // A take in progress is dropped: its countdown stops and its recorder is released, by the
    // queued recorder work that shutdown lets finish. The RxBus event lets the detail screen
    // refresh. Clearing mHandler drops pending RECORD_* messages and the delayed falling-view
    // callback.
    override fun onDestroy() {
        super.onDestroy()
        if (isRecording) {
            stopRecord(true)
        }
        mExecutorService?.shutdown()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        VoiceManager.releaseSound()
        RxBus.send(RefreshPictureBookDetailEvent())
        mHandler.removeCallbacksAndMessages(null)
    }

    // Callback from BookPagerAdapter for a tapped bubble. type 0 plays url as bubble audio; any
    // other type stops audio and opens url in VideoPlayActivity. Afterwards the bubble recorded as
    // last, which may be this one, is dismissed, and this bubble and page become the last ones.
    override fun clickView(isRead: Int, type: Int, url: String, bubbleId: Int, position: Int) {
        currentBubbleId = bubbleId

        // A bubble counts as followed if the adapter marks it read or if a take was uploaded for
        // it in this session. A fresh bubble hides replay but keeps the record button clickable.
        if (bubbleVoiceUrlMap[bubbleId] == null && isRead != 1) {
            ivReadMyVoice.visibility = View.INVISIBLE
            ivFollowRead.isClickable = true
            ivReadMyVoice.isClickable = false
        } else {
            if (readType == 1) {
                ivReadMyVoice.visibility = View.VISIBLE
                ivReadMyVoice.isClickable = true
                ivFollowRead.isClickable = true
            }
        }

        if (type == 0) {
            startPlayAudio(url, null, null, null)
        } else {
            // 点击播放视频
            stopOtherAudio()
            mediaPlayer?.run {
                if (isPlaying) {
                    this.reset()
                    ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
                }
            }
            if (readType == 1) {
                ivFollowRead.visibility = View.VISIBLE
                cpbFollowRead.visibility = View.VISIBLE
                ivFollowRead.isClickable = true
                cpbFollowRead.setMaxProgress(100f)
            }
            startActivity(Intent(this@ReadTaskPictureBookActivity, VideoPlayActivity::class.java).putExtra("videoUrl", url))
        }
        adapter.dismissBubbleImmediately(lastIndex, lastBubbleId)
        lastBubbleId = bubbleId
        lastIndex = currentIndex
    }

    @SuppressLint("CheckResult")
    private fun dealGradeLogic(sourceUrl: String, targetUrl: String) {
        ServiceManager.pictureBookService
            .getFollowReadScore(PreferenceUtil.userInfo?.token ?: "", sourceUrl, targetUrl)
            .bindThreadAndLifeCycle(this).subscribeBy(
                onNext = {
                    if (it.returnValue == 1) {
                        showGradePop(it.data ?: 0)
                    }
                },
                onError = { it.printStackTrace() }
            )
    }

    // Shows a full-screen popup with five star slots filled from the left. Grade 3 gives true,
    // true, true, false, false. A grade above 5 fills all five and 0 or less fills none, while the
    // text shows the raw number. The one gradeAdapter instance is reused by every popup.
    internal fun showGradePop(grade: Int) {
        val mPopView = layoutInflater.inflate(R.layout.popview_grade, null)
        val gradePop = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gradePop.width = ViewGroup.LayoutParams.MATCH_PARENT
        gradePop.height = ViewGroup.LayoutParams.MATCH_PARENT
        gradePop.contentView = mPopView
        gradePop.isOutsideTouchable = true

        val rvGrade = mPopView.findViewById<RecyclerView>(R.id.rvStars)
        rvGrade.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvGrade.adapter = gradeAdapter


        val gradeList = mutableListOf<Boolean>()
        for (index in 0 until 5) {
            gradeList.add(
                if (index < grade) {
                    true
                } else {
                    false
                }
            )
        }
        gradeAdapter.setNewData(gradeList)

        mPopView.findViewById<TextView>(R.id.tvStartCount).text = "" + grade

        mPopView.findViewById<ImageView>(R.id.ivCloseGrade).setOnClickListener {
            gradePop.dismiss()
        }

        gradePop.setBackgroundDrawable(null)
        gradePop.showAtLocation(contentLL, Gravity.BOTTOM, 0, 0)
    }

    // Opens a full-screen popup and starts whole-page playback at once. Tapping outside does not
    // close it. Its close button, like Back, stops and releases the player.
    private fun showReadAllPop() {
        val mPopView = layoutInflater.inflate(R.layout.popview_all_read, null)
        mReadAllPopWindow = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mReadAllPopWindow?.width = ViewGroup.LayoutParams.MATCH_PARENT
        mReadAllPopWindow?.height = ViewGroup.LayoutParams.MATCH_PARENT
        mReadAllPopWindow?.contentView = mPopView
        mReadAllPopWindow?.isOutsideTouchable = false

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
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Seeking happens only while playback is live. The bar's progress is in milliseconds,
            // matching the max set from the duration.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isAllReading) {
                    mediaPlayer?.seekTo(seekBar.progress)
                    mediaPlayer?.start()
                }
            }

        })

        mPopView.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            // While playback is live, the button toggles between pause and resume and flips
            // isAllReadingPause. After playback has ended, it starts over from the beginning.
            // Example: playing, then tap pauses, then tap resumes.
            if (isAllReading) {
                if (isAllReadingPause) {
                    mediaPlayer?.start()
                    mPopView.findViewById<ImageView>(R.id.iv_play)?.setImageResource(R.drawable.hb_ztly_icon)
                } else {
                    mediaPlayer?.pause()
                    mPopView.findViewById<ImageView>(R.id.iv_play)?.setImageResource(R.drawable.hb_bfly_icon)
                }
                isAllReadingPause = !isAllReadingPause
            } else {
                startPlayAll(pageAudio, mPopView.findViewById(R.id.iv_play), mPopView.findViewById(R.id.progressBar))
            }
        }

        mReadAllPopWindow!!.run {
            setBackgroundDrawable(null)
            this.showAtLocation(contentLL, Gravity.BOTTOM, 0, 0)
        }

        startPlayAll(pageAudio, mPopView.findViewById(R.id.iv_play), mPopView.findViewById(R.id.progressBar))
    }

    // Filled by calReadAndUnReadCount.
    var totalCount: Int = 0
    var totalReadedCount: Int = 0
    var totalUnReadCount: Int = 0

    @SuppressLint("SetTextI18n")
    internal fun showReadedPop(bbNum: Int) {
        val mPopView = layoutInflater.inflate(R.layout.popview_book_readed, null)
        val popReaded = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popReaded.width = ViewGroup.LayoutParams.MATCH_PARENT
        popReaded.height = ViewGroup.LayoutParams.MATCH_PARENT
        popReaded.contentView = mPopView
        popReaded.isOutsideTouchable = true
        val fallObjectBuilder = FallObject.Builder(resources.getDrawable(R.drawable.lxstar_icon)).setSpeed(10, true)
        val fallObject = fallObjectBuilder.setSize(120, 120, true).setWind(5, true, true).build()
        val mFallingView = mPopView.findViewById<FallingView>(R.id.readFallingView)
        mFallingView.addFallObject(fallObject, 120)
        // && binds tighter than ||, so bbNum 0 hides the number for every role, and role 0 hides
        // it for any bbNum.
        if (userInfo != null && userInfo!!.role == 0 || bbNum == 0) {
            mPopView.findViewById<TextView>(R.id.tvReadOrRank).text = "阅读完成"
            mPopView.findViewById<TextView>(R.id.tvReadBbNum).visibility = View.GONE
            mPopView.findViewById<TextView>(R.id.tv_bbb).visibility = View.GONE
        } else {
            mPopView.findViewById<TextView>(R.id.tvReadBbNum).text = "$bbNum"
        }
        mPopView.findViewById<ImageView>(R.id.ivReadClose).setOnClickListener {
            popReaded.dismiss()
            finish()
        }

        popReaded.setBackgroundDrawable(null)
        popReaded.showAtLocation(contentLL, Gravity.BOTTOM, 0, 0)
    }

    // Follow-read result popup built on a shared layout whose unread, count, pay and rank parts
    // are hidden. Both buttons close the screen; Next first opens the next book's detail screen,
    // passing the current index.
    internal fun showFollowReadedPop(doneFollowReadResp: DoneFollowReadResp) {
        val mPopView = layoutInflater.inflate(R.layout.popview_repeated, null)
        val popFollowRead = PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popFollowRead.width = ViewGroup.LayoutParams.MATCH_PARENT
        popFollowRead.height = ViewGroup.LayoutParams.MATCH_PARENT
        popFollowRead.contentView = mPopView
        popFollowRead.isOutsideTouchable = true
        // A nextPictureBookId of -1 means there is no next book, and the Next button is hidden.
        if (doneFollowReadResp.nextPictureBookId != -1) {
            mPopView.findViewById<TextView>(R.id.tvNextBook).visibility = View.VISIBLE
        } else {
            mPopView.findViewById<TextView>(R.id.tvNextBook).visibility = View.GONE
        }
        mPopView.findViewById<LinearLayout>(R.id.llUnRead).visibility = View.GONE
        mPopView.findViewById<View>(R.id.vDivider).visibility = View.GONE
        mPopView.findViewById<TextView>(R.id.tvReadOrFollowRead).text = "跟读完成"
        mPopView.findViewById<TextView>(R.id.tvBbNum).visibility = View.GONE
        mPopView.findViewById<TextView>(R.id.tvReadOrFollowReadBbb).visibility = View.GONE
        val fallObjectBuilder = FallObject.Builder(resources.getDrawable(R.drawable.lxstar_icon)).setSpeed(10, true)
        val fallObject = fallObjectBuilder.setSize(120, 120, true).setWind(5, true, true).build()
        val mFallingView = mPopView.findViewById<FallingView>(R.id.fallingView)
        mFallingView.addFallObject(fallObject, 120)
        // 5秒后停止飘落动画
        mHandler.postDelayed({
            if (popFollowRead.isShowing) {
                mFallingView.visibility = View.GONE
            }
        }, 5000)
        mPopView.findViewById<TextView>(R.id.tvPayHomework).visibility = View.GONE
        mPopView.findViewById<TextView>(R.id.tvNextBook).setOnClickListener {
            popFollowRead.dismiss()
            if (doneFollowReadResp.nextPictureBookId != -1) {
                startActivity(Intent(this, TaskPictureBookDetailActivity::class.java)
                        .putExtra("key_picture_book_id", doneFollowReadResp.nextPictureBookId)
                        .putExtra("key_book_index", index))
            } else {
                Toast.makeText(this, "没有更多任务了", Toast.LENGTH_SHORT).show()
            }
            finish()

        }

        mPopView.findViewById<TextView>(R.id.tvAddRank).visibility = View.GONE

        mPopView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            popFollowRead.dismiss()
            finish()
        }

        popFollowRead.showAtLocation(contentLL, Gravity.BOTTOM, 0, 0)
    }

    @SuppressLint("CheckResult")
    private fun doneRead() {
        ServiceManager.pictureBookService
            .doneTaskReadPictureBook(DoneReadPictureBookReq(PreferenceUtil.userInfo?.token ?: "", bookId))
            .bindThreadAndLifeCycle(this)
            .subscribeBy(
                onNext = { showReadedPop(it.data ?: 0) },
                onError = {
                    it.printStackTrace()
                    Toast.makeText(this, "阅读全文出现异常，请重试", Toast.LENGTH_SHORT).show()
                }
            )
    }

    // Called from mHandler with a finished take. It hides the follow-read controls until another
    // bubble is tapped, then uploads the file under audio/ plus its file name, with a Content-MD5
    // header so the stored body can be checked.
    private fun followRead(bubbleId: Int, file: File) {
        adapter.dismissBubble(currentIndex, bubbleId)
        ivFollowRead.visibility = View.INVISIBLE
        cpbFollowRead.visibility = View.INVISIBLE
        ivReadMyVoice.visibility = View.INVISIBLE
        ivFollowRead.isClickable = false
        ivReadMyVoice.isClickable = false
        // the take belongs to the page it was recorded on, whatever page shows when the upload ends
        val pageId = pages!![currentIndex].pageId
        val objectKey = "audio/" + file.name
        val put = PutObjectRequest("babamu", objectKey, file.absolutePath)
        // The local file is recorded before the upload result is known.
        bubbleVoiceFileMap[bubbleId] = file
        val metadata = ObjectMetadata()
        metadata.contentType = "audio/*"
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(file.absolutePath)
        put.metadata = metadata
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { _, _, _ -> }
        OssManager.getOss().asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // On success the object's public URL is built. The map updates, the once-only
                // count for the page and the optional grade request are posted to the main thread.
                val recording = OssManager.getOss().presignPublicObjectURL("babamu", objectKey)
                runOnUiThread {
                    bubbleVoiceUrlMap[bubbleId] = recording
                    updateFollowedNumberByPageId(pageId, bubbleId)
                    if (scoreStatus == 1) {
                        dealGradeLogic(bubbleSourceVoiceUrlMap[bubbleId] ?: "", recording)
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

    @SuppressLint("CheckResult")
    private fun doneFollowRead() {
        ServiceManager.pictureBookService
            .doneTaskFollowRead(DoneTaskFollowReadReq(PreferenceUtil.userInfo?.token ?: "", bookId))
            .bindThreadAndLifeCycle(this)
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { showFollowReadedPop(it) }
            )
    }

    // Two-minute limit, ticking every 50 ms. Progress is elapsed divided by 120000, times 100, so
    // 60000 ms remaining gives 50. Each tick also resets any player, which keeps playback off
    // while recording. When time runs out, the take is stopped and kept.
    private fun countDown() {
        countDownTimer = object : CountDownTimer(120000, 50) {
            override fun onTick(millisUntilFinished: Long) {
                cpbFollowRead.setProgress(((120000 - millisUntilFinished) / 120000f * 100))
                if (mediaPlayer != null) {
                    mediaPlayer?.reset()
                    ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
                }
            }

            override fun onFinish() {
                if (isRecording) {
                    stopRecord(false)
                }

            }
        }
        countDownTimer?.start()
    }

    // A three-second timer whose callbacks are empty. The start paths replace it, and the prepared
    // listeners cancel it.
    private fun countDownForAudio() {
        countDownTimerForAudio = object : CountDownTimer(3000, 50) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }
        countDownTimerForAudio?.start()
    }

    // Returns null for a page id that is not in the list.
    internal fun findFollowedNumberByPageId(pageId: Int): Int? {
        return bubbleMap[pageId]
    }

    // Counts a bubble once across the whole book: a second upload of bubble 12 finds it in bubbles
    // and changes nothing. pageId must have an entry in bubbleMap, or !! throws. Example: page
    // count 2 plus new bubble 12 gives 3.
    internal fun updateFollowedNumberByPageId(pageId: Int, bubbleId: Int) {
        if (bubbles.indexOf(bubbleId) == -1) {
            bubbles.add(bubbleId)
            val bubbleCount = bubbleMap[pageId]
            bubbleMap[pageId] = bubbleCount!! + 1
        }
    }

    private var countDownTimerForPics: CountDownTimer? = null

    // A three-second timer with empty callbacks. It starts before the downloads and is cancelled
    // when the last one arrives.
    private fun countDownForPics() {
        countDownTimerForPics = object : CountDownTimer(3000, 50) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }
        countDownTimerForPics?.start()
    }

    // onWindowFocusChanged fires many times, and the flag makes the download run only once. Each
    // page's width/height ratio is stored, e.g. 1200x800 gives 1.5. displayBook runs only after
    // every page image has arrived or failed.
    private fun downloadAllPics() {
        if (!downloadPicExcuted) {
            downloadPicExcuted = true
            countDownForPics()
            // The loop variable shadows the field index, so each callback keeps its own page
            // position. A page without a picture falls back to pageUrl. An empty page list starts
            // no loads, so displayBook never runs.
            for (index in 0 until pages!!.size) {
                val picture = if (!TextUtils.isEmpty(pages!![index].picture)) {
                    pages!![index].picture
                } else {
                    pages!![index].pageUrl
                }
                Glide.with(this)
                    .asBitmap()
                    .load(picture)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            pagesMap[pages!![index].pageId] = resource.width * 1.0f / resource.height
                            // Glide delivers target callbacks on the main thread, so the counter
                            // and the map are only touched there.
                            downloadPics++
                            if (downloadPics == pages!!.size) {
                                displayBook()
                                countDownTimerForPics?.cancel()
                            }
                        }

                        // A page whose picture fails to load counts too, in the container's
                        // shape, so the book still opens.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            pagesMap[pages!![index].pageId] = containerW * 1.0f / containerH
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

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Also fires on focus loss and regain. The size is refreshed every time, but downloads
        // start only on the first call.
        super.onWindowFocusChanged(hasFocus)
        containerW = vpBook.width
        containerH = vpBook.height
        downloadAllPics()
    }

    // Back in follow-read mode: confirming closes the screen, and cancelling keeps it.
    private fun backTipDialog() {
        AlertDialog.Builder(this)
                .setMessage("确定要退出当前跟读页面吗?")
                .setPositiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
    }

    // Confirming sends the follow-read submission; cancelling leaves everything as it was.
    private fun finishTipDialog() {
        val contentStr = "跟读已完成，确认提交？"
        AlertDialog.Builder(this)
                .setMessage(contentStr)
                .setPositiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    doneFollowRead()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
    }

    override fun onBackPressed() {
        // Follow-read mode always asks first. In the other mode, an open whole-page popup is
        // closed and its player released, then the default Back finishes the activity.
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

    var afChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    var toast: Toast? = null
    override fun onStop() {
        super.onStop()
        // Gives back the focus requested by stopOtherAudio, using the same listener object.
        audioManager.abandonAudioFocus(afChangeListener)
    }

    private lateinit var audioManager: AudioManager
    // Writes PAUSED under MediaPlayerState in the default preferences, then requests lasting music
    // focus with a listener that ignores changes. Other players are told to stop, but this screen
    // does not react when it loses focus. The listener is created once so that onStop can abandon
    // the same one.
    fun stopOtherAudio() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences.edit().putString("MediaPlayerState", "PAUSED").apply()
        if (afChangeListener == null) {
            afChangeListener = AudioManager.OnAudioFocusChangeListener { }
        }
        // 申请焦点
        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    // Tap on an empty area: stops playback, plays the short sound loaded in onCreate and shows the
    // reused toast.
    override fun clickOther() {
        stopOtherAudio()
        if (mediaPlayer != null) {
            mediaPlayer?.reset()
            ivReadMyVoice.setImageResource(R.drawable.hb_bfly_icon)
        }
        VoiceManager.playSound(this)
        showSingle("该点击区域无播放内容")
    }

    @SuppressLint("ShowToast")
    fun showSingle(content: String) {
        // One Toast is reused so repeated taps replace the text instead of queuing.
        if (toast != null) {
            toast!!.setText(content)
            toast!!.setDuration(Toast.LENGTH_SHORT)
            toast!!.show()
        } else {
            toast = Toast.makeText(applicationContext, content, Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }

    // Sums over all pages. Example: bubble counts 4 and 3 with 2 and 0 followed give total 7, read
    // 2, unread 5. Every page needs a bubbleMap entry because of the !!.
    fun calReadAndUnReadCount() {
        totalCount = 0
        totalReadedCount = 0
        totalUnReadCount = 0
        for (index in 0 until pages!!.size) {
            totalReadedCount += findFollowedNumberByPageId(pages!![index].pageId)!!
            totalCount += pages!![index].bubbleCount
        }
        totalUnReadCount = totalCount - totalReadedCount
    }

    // The three launchers differ only in their extras. Any extra left out takes onCreate's
    // default: productToReadBookLaunch sends no bookSign, so its title is shown, and only the
    // follow-read launcher can turn on grading.
    companion object {
        fun studentReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, index: Int, bookSign: Int) {
            context.startActivity(
                Intent(context, ReadTaskPictureBookActivity::class.java)
                    .putParcelableArrayListExtra("key_page_list", pages)
                    .putExtra("key_bid", bookId)
                    .putExtra("key_read_type", readType)
                    .putExtra("key_book_index", index)
                    .putExtra("key_book_sign", bookSign)
            )
        }

        fun studentFollowReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, index: Int, bookSign: Int, scoreStatus: Int) {
            context.startActivity(
                Intent(context, ReadTaskPictureBookActivity::class.java)
                    .putParcelableArrayListExtra("key_page_list", pages)
                    .putExtra("key_bid", bookId)
                    .putExtra("key_read_type", readType)
                    .putExtra("key_book_index", index)
                    .putExtra("key_book_sign", bookSign)
                    .putExtra("key_score_status", scoreStatus)
            )
        }

        /**
         * Sends productType and title but no book index, sign or score status.
         */
        fun productToReadBookLaunch(context: Context, pages: ArrayList<Page>, bookId: Int, readType: Int, productType: Int, title: String) {
            context.startActivity(
                Intent(context, ReadTaskPictureBookActivity::class.java)
                    .putParcelableArrayListExtra("key_page_list", pages)
                    .putExtra("key_bid", bookId)
                    .putExtra("key_read_type", readType)
                    .putExtra("key_product_type", productType)
                    .putExtra("key_title", title)
            )
        }
    }
}
