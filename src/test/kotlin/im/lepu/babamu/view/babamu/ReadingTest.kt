/*
 * Drives the picture-book readers, the follow-reading recorder, the words screen and the video
 * player through Robolectric against the server that AppTest runs, then checks both the screens
 * and the server's store. host() runs before each test: it fixes what every media source reports,
 * collects each ShadowMediaPlayer into players so playing() can inspect the newest one, zeroes
 * ClickUtil's last click time and signs in. A test opens a detail screen, and reader() taps its
 * button, builds the started reader, keeps its controller in shown and gives it focus so the pages
 * load. A take is recorded by calling startTake, then stopTake, then uploaded, in that order:
 * startTake answers the permission request and waits for a new file, stopTake fills the newest
 * file and stops it, and uploaded waits until the server holds it.
 */
package im.lepu.babamu.view.babamu

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.ClickUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.Serializable
import java.time.Duration

/** Reading, follow-reading, a page's words and video, against the stand-in server. */
class ReadingTest : AppTest() {

    /**
     * A getter rather than a stored value, so each access reads the Application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * User 10001's token is read from the server's store on every access; the tests use it for
     * direct service calls that check what a screen did.
     */
    private val token get() = server.store.userById("10001").token
    /**
     * Every player created during a test, in creation order; playing() looks only at the last one,
     * so each check concerns the most recent sound.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * The paused main looper; posted work runs only when a test idles it or runs its tasks.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * With the provider below, every source reports a duration of 65000 ms with no preparation
     * delay, which later gives the seek bar its max of 65000 and the video its total of 01:05.
     */
    @Before
    fun host() {
        // the host's media: every source plays for 65 s and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65000, 0) }
        // Appends each new player's shadow so that players.last() is the one the screen created
        // most recently.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // ClickUtil's 1 s double-tap guard runs on the wall clock and outlives the test before
        ClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(ClickUtil, 0L)
        // Each test starts signed in; the balances checked below start from the same user's store.
        signIn("13800000001")
    }

    /**
     * setup() takes the screen through create, start, resume and visible before it is returned.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Waits because the detail screens start the reader only after posted or network work; peeking
     * first keeps the wait from consuming the intent, which is then taken once and checked against
     * the expected class.
     */
    private fun Activity.started(cls: Class<*>): Intent {
        waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return intent
    }

    /**
     * Idling after the tap lets whatever the click posted run before the next assertion.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        looper.idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The reader that reader() opened last, for a test that closes it. */
    private lateinit var shown: ActivityController<out Activity>

    /** A reader as its detail screen opens it; the host gives its window focus, which loads the pages. */
    private fun <T : Activity> reader(cls: Class<T>, detail: Activity, button: Int): T {
        // The reader is built from the intent the detail screen really started, so its extras are
        // the ones the detail screen passes on.
        detail.click(button)
        val controller = Robolectric.buildActivity(cls, detail.started(cls)).setup().also { shown = it }
        controller.windowFocusChanged(true)
        // An adapter on vpBook is the sign that the pages arrived; without the focus change above
        // this wait would not end.
        return controller.get().also { waitUntil { it.findViewById<ViewPager>(R.id.vpBook).adapter != null } }
    }

    /**
     * Waits until the detail screen holds its pages, since the reader gets them from it; key_cid
     * 301 is the same class id used for getPictureBookDetail in the homework test.
     */
    private fun bookDetail(bookId: Int) = open(PictureBookDetailActivity::class.java, Intent(app, PictureBookDetailActivity::class.java)
            .putExtra("key_picture_book_id", bookId).putExtra("key_cid", 301).putExtra("key_book_index", 1))
            .also { waitUntil { it.pages.isNotEmpty() } }

    /**
     * The task detail has no pages to wait on here, so a filled title is taken as the sign it has
     * loaded.
     */
    private fun taskDetail(bookId: Int) = open(TaskPictureBookDetailActivity::class.java, Intent(app, TaskPictureBookDetailActivity::class.java)
            .putExtra("key_picture_book_id", bookId).putExtra("key_book_index", 0))
            .also { detail -> waitUntil { detail.text(R.id.tvTitle).isNotEmpty() } }

    /**
     * A page's bubbles follow its first child, so bubble index 0 is child 1 of the page's view.
     */
    private fun Activity.bubble(page: Int, index: Int): View =
            (findViewById<ViewPager>(R.id.vpBook).getChildAt(page) as ViewGroup).getChildAt(1 + index)

    /**
     * Compares the newest player's source with the expected URL through DataSource, and requires
     * it to be STARTED rather than merely prepared.
     */
    private fun playing(url: String) {
        val player = players.last()
        assertEquals(DataSource.toDataSource(url), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    }

    /**
     * Null until the screen has shown a popup; otherwise the content of the newest one, which can
     * be a popup that has since closed.
     */
    private val popup get() = shadowOf(app).latestPopupWindow?.contentView

    /**
     * The texts of the readers' own toasts (ToastUtils' view); detail screens that earlier tests left
     * open refresh on a reader's events and may toast plainly meanwhile.
     */
    private fun recorderToasts() = shadowOf(app).shownToasts.mapNotNull { it.view?.findViewById<TextView>(R.id.tv_msg)?.text?.toString() }

    /**
     * Fails with a NullPointerException when no popup has been shown.
     */
    private fun popupText(id: Int) = popup!!.findViewById<TextView>(id).text.toString()

    /**
     * listFiles() returns null when the audio directory does not exist yet, which counts as no
     * takes; sorting by name fixes which file takes.last() is.
     */
    private val takes get() = File(Environment.getExternalStorageDirectory(), "audio").listFiles()?.sortedBy { it.name } ?: emptyList()

    /** Plays the bubble, then taps record: the screen asks for the microphone and the host answers. */
    private fun Activity.startTake(page: Int, index: Int, grant: Boolean) {
        bubble(page, index).performClick()
        looper.idle()
        // The record button shows only once a bubble has been played, so a take always belongs to
        // a bubble.
        assertEquals(View.VISIBLE, findViewById<View>(R.id.ivFollowRead).visibility)
        // The number of files before recording, so the wait at the end sees only this take's file.
        val before = takes.size
        click(R.id.ivFollowRead)
        // Robolectric shows a runtime permission request as an activity started for result; taking
        // it both consumes it and gives the intent that the answer must match.
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertTrue(names.contains(Manifest.permission.RECORD_AUDIO))
        // Granting in the host as well means later permission checks by the screen agree with the
        // answer delivered below.
        if (grant) shadowOf(app).grantPermissions(*names)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested name gets the same answer, so a denial refuses storage as well as the
        // microphone.
        shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { answer }))
        // Only a granted request creates a file; after a denial nothing is waited for.
        if (grant) waitUntil { takes.size > before }
    }

    /** The host's microphone fills the recorder's file with the bubble's own words for over a second; then stop. */
    private fun Activity.stopTake(bubbleId: Int): File {
        // The file the recorder just opened, as the newest in takes' order.
        val take = takes.last()
        take.writeBytes(server.files["pictureBook/audio/$bubbleId.wav"]!!)
        // A real 1.2 s pause, because a take shorter than a second on the wall clock ends with the
        // recorder's too-short toast instead of an upload.
        Thread.sleep(1200)
        // The second tap on the record button stops the take, which starts the upload.
        findViewById<View>(R.id.ivFollowRead).performClick()
        return take
    }

    /**
     * A take lands on the server under babamu/audio with its local file name.
     */
    private fun uploaded(take: File) = waitUntil { server.files.containsKey("babamu/audio/" + take.name) }

    /**
     * Waits for the dialog, checks its message exactly, then accepts it and runs what the
     * acceptance posted.
     */
    private fun Activity.confirm(message: String) {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    @Test
    fun readingABookPlaysItsBubblesAndPageAndFinishingEarnsTheReward() {
        // Book 1002 has two pages; bubble 1 of the first page is 3107, whose audio must be the one
        // playing.
        val read = reader(ReadPictureBookActivity::class.java, bookDetail(1002), R.id.btnRead)
        assertEquals("1/2", read.text(R.id.tvIndicator))
        read.bubble(0, 1).performClick()
        looper.idle()
        playing(server.fileUrl("pictureBook/audio/3107.wav"))

        // This button plays the whole page's audio inside a popup, whose seek bar takes the 65000
        // ms duration from host().
        read.click(R.id.toLeftActionRight)
        playing(server.fileUrl("pictureBook/pageAudio/2103.wav"))
        assertEquals(65000, popup!!.findViewById<SeekBar>(R.id.progressBar).max)
        popup!!.findViewById<View>(R.id.ivAllReadClose).performClick()

        // The words screen gets the page's id, 2103, the same id as the page audio above.
        read.click(R.id.actionRight)
        assertEquals(2103, read.started(WordsActivity::class.java).getIntExtra("key_bpid", 0))

        read.click(R.id.ivNext)
        assertEquals("2/2", read.text(R.id.tvIndicator))
        // The complete button appears only on the last page.
        assertEquals(View.VISIBLE, read.findViewById<View>(R.id.tvComplete).visibility)
        read.click(R.id.tvComplete)
        waitUntil { popup?.findViewById<View>(R.id.tvReadBbNum) != null }
        assertEquals("5", popupText(R.id.tvReadBbNum))
        // Finishing is worth 5, so the balance goes from the 120 left where no reward is earned to
        // 125.
        assertEquals(125, server.store.userById("10001").babaCurrency)
        val history = ServiceManager.pictureBookService.getHistoryPictureBooks(token).blockingFirst().data!!
        assertEquals(1002, history[0].historyRecordList[0].pictureBookId)
        popup!!.findViewById<View>(R.id.ivReadClose).performClick()
        // Closing the reward popup also closes the reader.
        assertTrue(read.isFinishing)
    }

    @Test
    fun aTaskBookReadToItsLastPageEarnsTheRewardAndATapOutsideTheBubblesOnlyTells() {
        val read = reader(ReadTaskPictureBookActivity::class.java, taskDetail(1003), R.id.btnRead)
        // A tap on the page itself, outside every bubble, only shows the toast; no player starts.
        read.findViewById<ViewPager>(R.id.vpBook).getChildAt(0).performClick()
        assertTrue(ShadowToast.showedToast("该点击区域无播放内容"))
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })

        // Two taps on next with no tap on complete are enough for the task book's reward popup.
        read.click(R.id.ivNext)
        read.click(R.id.ivNext)
        waitUntil { popup?.findViewById<View>(R.id.tvReadBbNum) != null }
        assertEquals("5", popupText(R.id.tvReadBbNum))
        assertEquals(125, server.store.userById("10001").babaCurrency)
    }

    @Test
    fun followReadingUploadsAndScoresTheTakeThenSubmitsRanksAndHandsInTheHomework() {
        // the first four bubbles of 1002 (today's homework) were recorded earlier through the same call
        for (id in 3106..3109) {
            // Each earlier take is a copy of the bubble's own audio, and scoring it through the
            // service marks bubbles 3106 to 3109 as followed before the reader opens.
            server.files["babamu/audio/earlier-$id.wav"] = server.files["pictureBook/audio/$id.wav"]!!
            ServiceManager.pictureBookService.getFollowReadScore(token, server.fileUrl("pictureBook/audio/$id.wav"),
                    server.fileUrl("babamu/audio/earlier-$id.wav")).blockingFirst()
        }
        val read = reader(ReadPictureBookActivity::class.java, bookDetail(1002), R.id.btnFollowRead)
        // The product this follow-reading belongs to, used below for the remaining count and the
        // ranking.
        val product = read.intent.getIntExtra("key_pid", 0)
        read.click(R.id.ivNext)
        // Bubble 1 of the second page is 3110, the fifth and last bubble of the book.
        read.startTake(1, 1, grant = true)
        val take = read.stopTake(3110)
        uploaded(take)
        waitUntil { popup?.findViewById<View>(R.id.tvStartCount) != null }
        assertEquals("5", popupText(R.id.tvStartCount))
        // With the four earlier takes and this one, none of the book's five bubbles is left.
        assertEquals(0, ServiceManager.pictureBookService.getFollowReadCount(token, "$product").blockingFirst().data)

        read.click(R.id.tvComplete)
        read.confirm("跟读已全部完成，是否完成跟读")
        waitUntil { popup?.findViewById<View>(R.id.tvAddRank) != null }
        // Completing a fully followed book is worth 10.
        assertEquals("10", popupText(R.id.tvBbNum))
        val done = popup!!
        done.findViewById<View>(R.id.tvAddRank).performClick()
        waitUntil { ShadowToast.showedToast("打榜成功，奖励5巴巴币") }
        val ranking = ServiceManager.pictureBookService.getPictureBookDetail(token, 1002, 301).blockingFirst().data!!.productList
        // The ranking of book 1002 in class 301 holds exactly this product after it was ranked.
        assertEquals(listOf(product), ranking.map { it.productId })
        done.findViewById<View>(R.id.tvPayHomework).performClick()
        waitUntil { done.findViewById<TextView>(R.id.tvPayHomework).text == "已交作业" }
        val handedIn = ServiceManager.homeworkService.getMyHomeworkList(token, 1).blockingFirst().data!!
        assertTrue(handedIn.any { day -> day.pictureBooks.any { it.pictureBookId == 1002 } })
        // 140 is the balance after finishing, ranking and handing in the homework.
        assertEquals(140, server.store.userById("10001").babaCurrency)
    }

    @Test
    fun followReadingWithoutTheMicrophoneOrWithBubblesLeftIsRefusedOrLeftUnfinished() {
        val read = reader(ReadPictureBookActivity::class.java, bookDetail(1002), R.id.btnFollowRead)
        val product = read.intent.getIntExtra("key_pid", 0)
        val none = takes.size
        // The denied request ends in the toast and no file, so the count stays where it was.
        read.startTake(0, 0, grant = false)
        waitUntil { "没有录音权限，无法跟读" in recorderToasts() }
        assertEquals(none, takes.size)

        // a take on page 2 whose upload lands after the page was turned back counts for page 2
        read.click(R.id.ivNext)
        // Bubble 0 of the second page is 3109.
        read.startTake(1, 0, grant = true)
        val take = read.stopTake(3109)
        // Runs single tasks only until the record button hides, so the page is turned back while
        // the upload is still under way.
        while (read.findViewById<View>(R.id.ivFollowRead).visibility == View.VISIBLE) looper.runOneTask()
        read.findViewById<View>(R.id.ivPrevious).performClick()
        uploaded(take)
        waitUntil { popup?.findViewById<View>(R.id.tvStartCount) != null }
        // The page-two counts show one followed and one not, so the late upload was counted for
        // page two and not for the page that was showing.
        read.click(R.id.ivNext)
        assertEquals("已跟读：1", read.text(R.id.tvFollowedRead))
        assertEquals("未跟读：1", read.text(R.id.tvUnFollowRead))

        read.click(R.id.tvComplete)
        // Of the five bubbles only one was followed here, so the confirmation counts 4 left.
        read.confirm("目前4未跟读，是否确认完成跟读")
        waitUntil { popup?.findViewById<View>(R.id.tvReaded) != null }
        assertEquals("跟读未完成", popupText(R.id.tvReadOrFollowRead))
        assertEquals("已跟读：1", popupText(R.id.tvReaded))
        assertEquals("未跟读：4", popupText(R.id.tvUnRepeaded))
        // An unfinished follow-reading cannot be ranked, so that button is hidden.
        assertEquals(View.GONE, popup!!.findViewById<View>(R.id.tvAddRank).visibility)
        assertEquals(4, ServiceManager.pictureBookService.getFollowReadCount(token, "$product").blockingFirst().data)
        // No reward was paid, so the balance stays at 120.
        assertEquals(120, server.store.userById("10001").babaCurrency)
    }

    @Test
    fun taskFollowReadingAsksForTheMicrophoneUploadsScoresAndSubmits() {
        val read = reader(ReadTaskPictureBookActivity::class.java, taskDetail(1003), R.id.btnFollowRead)
        read.startTake(0, 0, grant = true)
        // Bubble 0 of task book 1003's first page is 3111.
        val take = read.stopTake(3111)
        uploaded(take)
        waitUntil { popup?.findViewById<View>(R.id.tvStartCount) != null }
        assertEquals("5", popupText(R.id.tvStartCount))
        val bubble = ServiceManager.pictureBookService.getTaskPictureBookDetail(token, 1003).blockingFirst().data!!.pages[0].bubbles[0]
        // The server marks the bubble as read and keeps the uploaded take's address as its
        // recording.
        assertEquals(1, bubble.isRead)
        assertTrue(bubble.recording.endsWith("audio/" + take.name))

        read.click(R.id.ivNext)
        read.click(R.id.tvComplete)
        read.confirm("跟读已完成，确认提交？")
        waitUntil { popup?.findViewById<View>(R.id.tvNextBook) != null }
        assertEquals("跟读完成", popupText(R.id.tvReadOrFollowRead))
        // Submitting the task follow-reading shows up on the server as a call to this route.
        assertTrue(server.calls.contains("pictureBook/doneTaskFollowRead"))
    }

    @Test
    fun aOnePageBookIsFinishedOnItsOnlyPage() {
        // the server has no book of one page: the detail screens hand the readers the first page alone
        val book = reader(ReadPictureBookActivity::class.java, bookDetail(1002).apply { pages = arrayListOf(pages[0]) }, R.id.btnFollowRead)
        val task = reader(ReadTaskPictureBookActivity::class.java, taskDetail(1003).apply { pages = arrayListOf(pages[0]) }, R.id.btnFollowRead)
        for (read in listOf(book, task)) {
            // On the only page the complete button shows at once and next is hidden.
            assertEquals(View.VISIBLE, read.findViewById<View>(R.id.tvComplete).visibility)
            assertEquals(View.GONE, read.findViewById<View>(R.id.ivNext).visibility)
        }
    }

    @Test
    fun aReaderOpensWithoutAPagePictureAndTellsOfATakeStoppedAtOnceOrNotUploadedAndDropsOneLeftAtClose() {
        // the second page of each book has lost its picture on the server; the microphone is granted
        server.files.remove("pictureBook/page/2104.png")
        server.files.remove("pictureBook/page/2106.png")
        // Granted ahead of time, so record() can tap record without going through startTake's
        // permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each pair holds an opener, not an opened reader, so each reader is built inside its own
        // pass, after the toasts are reset, together with its first bubble's id.
        for ((opened, bubbleId) in listOf({ reader(ReadPictureBookActivity::class.java, bookDetail(1002), R.id.btnFollowRead) } to 3106,
                { reader(ReadTaskPictureBookActivity::class.java, taskDetail(1003), R.id.btnFollowRead) } to 3111)) {
            // Resetting the toasts counts each reader's toasts on their own.
            ShadowToast.reset()
            val read = opened()
            fun record() {
                read.bubble(0, 0).performClick()
                looper.idle()
                read.findViewById<View>(R.id.ivFollowRead).performClick()
                // the screen quiets the bubble as it has the recorder's thread start the take
                while (players.last().state != ShadowMediaPlayer.State.IDLE) looper.idle()
            }
            // stopped at once, before that thread has started the take: too short
            record()
            // The second tap comes before any take has started, which the screen reports as too
            // short.
            read.findViewById<View>(R.id.ivFollowRead).performClick()
            waitUntil { "录制时间太短" in recorderToasts() }

            // a take that the bucket refuses is told of
            server.down += "babamu"
            val before = takes.size
            record()
            // The take must have started its file before stopTake fills and stops it.
            waitUntil { takes.size > before }
            read.stopTake(bubbleId)
            waitUntil { "录音上传失败" in recorderToasts() }

            // a take still running when the screen closes goes with it: its 120 s countdown ends nothing later
            record()
            // The reader is left with its take still running; shown is the controller that
            // reader() kept for it.
            shown.pause().stop().destroy()
            ShadowToast.reset()
            // 121 s runs the looper just past the take's 120 s countdown.
            looper.idleFor(Duration.ofSeconds(121))
            assertEquals(emptyList<String>(), recorderToasts())
        }
    }

    @Test
    fun aPagesWordsPlayAndAreMarkedAndUnmarkedAsNewWordsAndItsVideoPlays() {
        // The id is boxed so it goes into the intent as a Serializable rather than an int.
        val words = open(WordsActivity::class.java, Intent(app, WordsActivity::class.java).putExtra("key_bpid", 2106 as Serializable))
        val list = words.findViewById<RecyclerView>(R.id.rvWords)
        // Page 2106 has three words; 3113 is the first one's sound and 3115 the third one's video.
        waitUntil { list.adapter!!.itemCount == 3 }
        // The list has no real window, so it is measured and laid out on every call; before that
        // it has no view holders and the lookup would be null.
        fun row(position: Int): View {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 3000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        row(0).findViewById<View>(R.id.ivPlay).performClick()
        looper.idle()
        playing(server.fileUrl("pictureBook/audio/3113.wav"))

        // The first pass marks the word as new and the second unmarks it; each waits for the label
        // to change, then checks that the server kept the same state.
        for (marked in intArrayOf(1, 0)) {
            row(0).findViewById<View>(R.id.tvFunc).performClick()
            waitUntil { (row(0).findViewById<TextView>(R.id.tvFunc).text == "取消生词") == (marked == 1) }
            val kept = ServiceManager.pictureBookService.getBookWords(token, 2106).blockingFirst().data!!
            assertEquals(marked, kept[0].isMark)
        }

        row(2).findViewById<View>(R.id.ivPlay).performClick()
        // The video screen is built from the intent that the words screen started.
        val video = Robolectric.buildActivity(VideoPlayActivity::class.java, words.started(VideoPlayActivity::class.java)).setup().get()
        looper.idle()
        playing(server.fileUrl("pictureBook/video/3115.avi"))
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.ll_controller).visibility)
        // 65000 ms from host() shows as 01:05.
        assertEquals("01:05", video.text(R.id.tv_total_time))
        // 66 s runs past the 65 s video, and its end closes the screen.
        looper.idleFor(Duration.ofSeconds(66))
        assertTrue(video.isFinishing)
    }

    @Test
    fun aWordsSoundLoadsWithoutHoldingTheScreenAndPlaysTheWordLastTappedWhileShown() {
        // the host takes a second to load a sound, and its players refuse a call in the wrong state
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65000, 1000) }
        // EMULATE makes a player treat a call made in the wrong state as an error.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow); shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val screen = Robolectric.buildActivity(WordsActivity::class.java, Intent(app, WordsActivity::class.java).putExtra("key_bpid", 2106 as Serializable)).setup()
        val list = screen.get().findViewById<RecyclerView>(R.id.rvWords).apply { waitUntil { adapter!!.itemCount == 3 }; measure(0, 0); layout(0, 0, 1000, 3000) }
        fun play(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivPlay).performClick()
        val before = SystemClock.uptimeMillis()
        play(0)
        // The clock has not moved, so the tap did not sit out the one-second load on the main
        // thread.
        assertEquals(before, SystemClock.uptimeMillis())
        // The first load fails with an I/O error.
        players.last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        // after the failed load another word plays, and a tap while it loads plays the word tapped
        play(1)
        // The second tap comes while word 1 is still loading; after the second passes, the sound
        // that plays is word 0's, 3113.
        play(0)
        looper.idleFor(Duration.ofSeconds(1))
        playing(server.fileUrl("pictureBook/audio/3113.wav"))
        // a word still loading when the screen is left does not start
        play(1)
        // Pausing the screen while word 1 loads means no player is STARTED when the load ends.
        screen.pause()
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun aFourByThreeVideoFillsTheHeightOfAWideScreen() {
        // the host's decoder reports a 640 x 480 picture
        ShadowMediaPlayer.setCreateListener { _, shadow -> ReflectionHelpers.setField(shadow, "videoWidth", 640); ReflectionHelpers.setField(shadow, "videoHeight", 480) }
        val video = open(VideoPlayActivity::class.java, Intent(app, VideoPlayActivity::class.java).putExtra("videoUrl", server.fileUrl("pictureBook/video/3115.avi")))
        looper.idle()
        val size = video.findViewById<View>(R.id.texture_view).layoutParams
        // The screen is 640 x 360 with no density scaling; the picture's height fills the 360, and
        // keeping 4:3 makes the width 360 x 640 / 480 = 480.
        assertEquals(listOf(480, 360), listOf(size.width, size.height))
    }
}
