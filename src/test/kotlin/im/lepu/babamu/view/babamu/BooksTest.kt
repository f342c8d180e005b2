/*
 * Exercises the home tab, the level lists, the task paths and the picture book detail screens;
 * each screen is built with Robolectric against the server, `signIn` and `waitUntil` inherited
 * from AppTest. The helpers open an activity from an intent, read the intent a screen started and
 * check its class, lay out a RecyclerView large enough to click a row, wait until a list holds
 * real data, and tap a point on a StoryPathView. A test usually follows a click to the next intent
 * and then opens that intent as the next screen, so one test walks a chain of activities. Ids such
 * as books 1001 to 1004 and class 301 are entries in the server's store. Tests read that store
 * back through the ServiceManager services, using the user's token, to confirm what the server
 * kept.
 */
package im.lepu.babamu.view.babamu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.bean.Page
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import im.lepu.babamu.view.widget.StoryPathView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Home tab, books by level, the task path and the book detail, against the stand-in server. */
class BooksTest : AppTest() {

    /**
     * This is a getter, so it is read on every use and is never held across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default intent only names cls, which suits screens that need no extras; `setup()` takes
     * the activity through create, start and resume until it is visible.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** The intent the screen started last, checked to be for cls. */
    private fun Activity.started(cls: Class<*>): Intent {
        // `nextStartedActivity` removes the intent from the queue, so a second call returns the
        // next one or null; the `assertNull` checks rely on this.
        val intent = shadowOf(this).nextStartedActivity
        // The safe calls turn a null intent into a failed assertion with the class name rather
        // than a NullPointerException.
        assertEquals(cls.name, intent?.component?.className)
        return intent
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun RecyclerView.clickItem(position: Int) {
        // The exact 2000 by 2000 size gives every row up to position 3 a view holder; without the
        // layout, `findViewHolderForAdapterPosition` would return null.
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 2000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idling runs whatever the click posted to the main looper, such as a toast, a dialog or
        // an activity start.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The list once its data came: an adapter's empty view counts as an item before. */
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id).also { list ->
        waitUntil { (list.adapter as? BaseQuickAdapter<*, *>)?.data?.isNotEmpty() ?: (list.adapter!!.itemCount > 0) }
    }

    /** Taps point [index] of the task path that the screen shows. */
    private fun Activity.tapPoint(index: Int) {
        // The path view is added to the scroll view only after the task list loads, so the wait
        // for a child comes before the cast.
        val path = findViewById<ScrollView>(R.id.scroll_path_view).also { waitUntil { it.childCount > 0 } }.getChildAt(0) as StoryPathView
        // The width is exactly 720 and the height is unspecified, so the path takes its full
        // length; laying it out at that height makes the book's x and y land on the drawn point.
        path.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        path.layout(0, 0, 720, path.measuredHeight)
        // Each path screen keeps its own point list; TaskLineActivity's is nullable, hence `!!`,
        // and any other activity fails the cast.
        val book = when (this) {
            is TaskLineActivity -> list!![index]
            else -> (this as TaskLineAllActivity).list[index]
        }
        // A DOWN followed by an UP at the same spot is what the view treats as a tap; both events
        // use time 0 and meta state 0.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            path.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, book.x.toFloat(), book.y.toFloat(), 0))
    }

    private fun detailIntent(bookId: Int, classId: Int) = Intent(app, PictureBookDetailActivity::class.java)
            .putExtra("key_picture_book_id", bookId).putExtra("key_cid", classId).putExtra("key_book_index", 0)

    @Test
    fun aStudentsHomeTabOpensBannersBooksLevelsAndPlayLists() {
        signIn("13800000001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banners = main.findViewById<ViewPager>(R.id.bannerView)
        // The pager is filled asynchronously; child 0 is a link banner and child 1 an HTML banner,
        // as the asserts below show.
        waitUntil { banners.adapter!!.count == 2 }
        banners.getChildAt(0).performClick()
        // `started` checks and consumes the intent, which is then opened as the AdActivity itself.
        val link = open(AdActivity::class.java, main.started(AdActivity::class.java))
        assertEquals("巴巴姆读书节", link.findViewById<TextView>(R.id.actionTitle).text)
        assertEquals(server.fileUrl("banner/0.html"), shadowOf(link.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        banners.getChildAt(1).performClick()
        val html = open(AdActivity::class.java, main.started(AdActivity::class.java))
        // The second banner puts its content into the WebView as data with a base URL rather than
        // loading a URL.
        assertTrue(shadowOf(html.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("跟读小贴士"))

        // the class's books: 1001, 1002 (1001 read), 1003 (first of level 2) open; 1004 locked
        val books = main.list(R.id.hbRecyclerView)
        assertEquals(4, books.adapter!!.itemCount)
        // Position 1 is book 1002; the intent also carries the student's class 301.
        books.clickItem(1)
        val detail = main.started(PictureBookDetailActivity::class.java)
        assertEquals(1002, detail.getIntExtra("key_picture_book_id", -1))
        assertEquals(301, detail.getIntExtra("key_cid", -1))
        // Position 3 is the locked book 1004, so only a toast appears and nothing is started.
        books.clickItem(3)
        assertTrue(ShadowToast.showedToast("绘本未解锁"))
        assertNull(shadowOf(main).nextStartedActivity)
        main.click(R.id.hbLayoutMore)
        main.started(TaskLineAllActivity::class.java)

        // Position 1 of the levels list is level 2, which is passed as the "level" extra.
        main.list(R.id.jcRecyclerView).clickItem(1)
        assertEquals(2, main.started(TaskListByLevelActivity::class.java).getIntExtra("level", 0))
        main.click(R.id.jcLayoutMore)
        assertTrue(main.started(LevelListActivity::class.java).getBooleanExtra("isFromJC", false))

        main.list(R.id.medRecyclerView).clickItem(0)
        // The play list starts MediaPlayActivity only after asynchronous work, so the wait uses
        // peek, which leaves the intent in the queue for `started`.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(11, main.started(MediaPlayActivity::class.java).getIntExtra("PlayListID", 0))
    }

    @Test
    fun aTeacherSeesTheClassesAndAStudentWithoutAClassTheServicePhone() {
        signIn("13800000002")
        val teacher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // For a teacher, the book area holds classes instead of books.
        assertEquals("我的班级", teacher.findViewById<TextView>(R.id.hbtv).text)
        teacher.list(R.id.hbRecyclerView).clickItem(0)
        val classScreen = teacher.started(ClassActivity::class.java)
        assertEquals(301, classScreen.getIntExtra("key_cid", 0))
        assertEquals("一年级一班", classScreen.getStringExtra("key_cname"))
        assertEquals(View.GONE, teacher.findViewById<View>(R.id.jcRecyclerView).visibility)

        // 13800000005 is a student without a class: the three levels still show, and tapping the
        // book area asks to call the service number.
        signIn("13800000005")
        val unassigned = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, unassigned.list(R.id.jcRecyclerView).adapter!!.itemCount)
        unassigned.findViewById<RecyclerView>(R.id.hbRecyclerView).clickItem(0)
        // The dialog appears asynchronously after the tap, so the test waits for it before the
        // cast.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("400-000-0000"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button dials the number from the message through ACTION_DIAL; idling lets
        // the start go through.
        shadowOf(Looper.getMainLooper()).idle()
        val dial = shadowOf(unassigned).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    @Test
    fun levelsLeadToTheLevelsBooksAndTheTaskDetailReadsAndFollowReadsIt() {
        signIn("13800000001")
        val levels = open(LevelListActivity::class.java, Intent(app, LevelListActivity::class.java).putExtra("isFromJC", true))
        assertEquals(3, levels.list(R.id.rvLevelList).adapter!!.itemCount)
        levels.findViewById<RecyclerView>(R.id.rvLevelList).clickItem(1)
        val level = open(TaskListByLevelActivity::class.java, levels.started(TaskListByLevelActivity::class.java))
        // The title is built from the level the intent carries, here 2.
        assertEquals("level2", level.findViewById<TextView>(R.id.actionTitle).text)
        val books = level.list(R.id.rvTaskListByLevel)
        assertEquals(2, books.adapter!!.itemCount)
        books.clickItem(0)

        val detail = open(TaskPictureBookDetailActivity::class.java, level.started(TaskPictureBookDetailActivity::class.java))
        // The title appears only once the detail has loaded, and the read buttons need that data.
        waitUntil { detail.findViewById<TextView>(R.id.tvTitle).text == "动物园 At the Zoo" }
        detail.click(R.id.btnRead)
        val read = detail.started(ReadTaskPictureBookActivity::class.java)
        assertEquals(1003, read.getIntExtra("key_bid", 0))
        // Read type 0 is plain reading and 1 is follow reading, as the two clicks show; the page
        // ids are book 1003's pages.
        assertEquals(0, read.getIntExtra("key_read_type", -1))
        assertEquals(listOf(2105, 2106), read.getParcelableArrayListExtra<Page>("key_page_list")!!.map { it.pageId })
        detail.click(R.id.btnFollowRead)
        val followRead = detail.started(ReadTaskPictureBookActivity::class.java)
        assertEquals(1, followRead.getIntExtra("key_read_type", -1))
        assertEquals(1, followRead.getIntExtra("key_score_status", 0))
    }

    @Test
    fun theTaskPathsOpenTheOpenBooksAndRefuseTheLockedOnes() {
        signIn("13800000001")
        val all = open(TaskLineAllActivity::class.java)
        // The list fills asynchronously with four points, books 1001 to 1004.
        waitUntil { all.list.size == 4 }
        // lockStatus 1 is open and 0 is locked; only the last book, 1004, is locked.
        assertEquals(listOf(1, 1, 1, 0), all.list.map { it.lockStatus })
        all.tapPoint(3)
        assertTrue(ShadowToast.showedToast("尚未解锁该任务"))
        assertNull(shadowOf(all).nextStartedActivity)
        all.tapPoint(1)
        assertEquals(1002, all.started(PictureBookDetailActivity::class.java).getIntExtra("key_picture_book_id", 0))

        // The level 2 path holds 1003, which is open, and 1004, which is locked.
        val line = open(TaskLineActivity::class.java, Intent(app, TaskLineActivity::class.java).putExtra("level", 2))
        waitUntil { line.list!!.size == 2 }
        // Point 1 is 1004, so nothing starts.
        line.tapPoint(1)
        assertNull(shadowOf(line).nextStartedActivity)
        line.tapPoint(0)
        val opened = line.started(PictureBookDetailActivity::class.java)
        assertEquals(1003, opened.getIntExtra("key_picture_book_id", 0))
        assertEquals(301, opened.getIntExtra("key_cid", 0))

        val grid = open(PictureBookListActivity::class.java)
        // Position 3 in the grid is the locked 1004; position 0 opens 1001.
        grid.list(R.id.rvPictureBooks).clickItem(3)
        assertNull(shadowOf(grid).nextStartedActivity)
        // The list has already loaded, so this second click needs no wait.
        grid.findViewById<RecyclerView>(R.id.rvPictureBooks).clickItem(0)
        assertEquals(1001, grid.started(PictureBookDetailActivity::class.java).getIntExtra("key_picture_book_id", 0))
    }

    @Test
    fun aTaskPathReloadedWithNoBooksDropsItsPoints() {
        signIn("13800000001")
        val all = open(TaskLineAllActivity::class.java)
        waitUntil { all.list.size == 4 }
        // the student left the class, and a book read since reloads the path
        server.store.userById("10001").classNo = "未分配"
        // The event makes the open path screen reload, this time with no books.
        RxBus.send(RefreshPictureBookDetailEvent())
        // an earlier test's path screen still listens on the bus and may tell the same toast first
        waitUntil { all.findViewById<ScrollView>(R.id.scroll_path_view).childCount == 0 }
        assertTrue(ShadowToast.showedToast("暂无任务"))
    }

    @Test
    fun theBookDetailShowsTheRankingAndReadsFollowReadsAndKeepsTheFavourite() {
        signIn("13800000001")
        // The token is read from the server store so the test can call the API directly and see
        // what the server kept.
        val token = server.store.userById("10001").token
        val detail = open(PictureBookDetailActivity::class.java, detailIntent(1001, 301))
        val products = detail.list(R.id.rvProductList)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.rlBookDetailBottom).visibility)
        assertEquals("苹果树 Apple Tree", detail.findViewById<TextView>(R.id.tvTitle).text)
        products.clickItem(0)
        assertEquals(601, detail.started(ProductDetailActivity::class.java).getIntExtra("key_pid", 0))

        val favourite = detail.findViewById<ImageView>(R.id.toLeftActionRight)
        // Two passes: the first click sets the favourite (expected 1) and the second clears it
        // (expected 0); the call count 2 - expected is 1 and then 2.
        for (expected in intArrayOf(1, 0)) {
            favourite.performClick()
            waitUntil { server.calls.count { it == "pictureBook/favoritePictureBook" } == 2 - expected }
            waitUntil { shadowOf(favourite.drawable).createdFromResId == if (expected == 1) R.drawable.top_collect_icon else R.drawable.collect_icon }
            // A fresh detail request for book 1001 in class 301 confirms that the server stored
            // the flag, and not just the screen.
            val kept = ServiceManager.pictureBookService.getPictureBookDetail(token, 1001, 301).blockingFirst().data!!
            assertEquals(expected, kept.pictureBookDetail.isFavorite)
        }

        detail.click(R.id.btnRead)
        val read = detail.started(ReadPictureBookActivity::class.java)
        assertEquals(0, read.getIntExtra("key_read_type", -1))
        assertEquals(301, read.getIntExtra("key_cid", 0))
        detail.click(R.id.btnFollowRead)
        // Follow reading starts only after a server round trip that creates the user's take, hence
        // the wait.
        waitUntil { shadowOf(detail).peekNextStartedActivity() != null }
        val followRead = detail.started(ReadPictureBookActivity::class.java)
        assertEquals(1, followRead.getIntExtra("key_read_type", -1))
        // the product is the user's new take of the book on the server: all 5 bubbles still to record
        val take = followRead.getIntExtra("key_pid", -1)
        assertEquals(5, ServiceManager.pictureBookService.getFollowReadCount(token, take.toString()).blockingFirst().data)
    }

    @Test
    fun aBookTheServerDoesNotHaveOffersNothingToRead() {
        signIn("13800000001")
        val detail = open(PictureBookDetailActivity::class.java, detailIntent(9999, 301))
        // Book 9999 is not in the store, so loading the detail shows this toast.
        waitUntil { ShadowToast.showedToast("绘本不存在") }
        detail.click(R.id.btnRead)
        assertTrue(ShadowToast.showedToast("任务列表为空"))
        assertNull(shadowOf(detail).nextStartedActivity)
        // the server refuses to keep it as a favourite, so it is not shown as one
        detail.click(R.id.toLeftActionRight)
        // Three toasts in all: the missing book, the empty task list and the server's refusal of
        // the favourite.
        waitUntil { ShadowToast.shownToastCount() == 3 }
        assertFalse(detail.isFavorite)
    }

    @Test
    fun aGuestReadsABookThatIsTodaysHomework() {
        // There is no signIn, so the screen is opened as a guest.
        val detail = open(PictureBookDetailActivity::class.java, detailIntent(1002, 301))
        // Pages load asynchronously, and reading needs them.
        waitUntil { detail.pages.isNotEmpty() }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tvTodayWork).visibility)
        detail.click(R.id.btnRead)
        assertEquals(1002, detail.started(ReadPictureBookActivity::class.java).getIntExtra("key_bid", 0))
    }
}
