/*
 * Covers products, meaning users' recorded takes of a book, together with their likes, favourites
 * and comments, and the teacher's class, homework and done-work screens. The helpers lay out a
 * list to reach a row, read texts, count items, and, through `next()`, check the class of the
 * started intent and build that activity, so a test walks from screen to screen. After a UI action
 * the test waits for the screen text to change and then reads the server through ServiceManager
 * with the same user's token, here "student3-token" for 13800000003, to confirm the change was
 * kept. 13800000002 is a teacher and 13800000001 a student.
 */
package im.lepu.babamu.view.babamu

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.bean.DeleteProductReq
import im.lepu.babamu.bean.Page
import im.lepu.babamu.bean.PictureBook
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.view.mine.HomeworkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProductsAndHomeworkTest : AppTest() {

    /** The row at this position, laid out so that it can be read and clicked. */
    private fun Activity.row(list: Int, position: Int): View {
        // `measure(0, 0)` is UNSPECIFIED on both sides; the 1000 by 4000 layout gives every row
        // these tests read a holder, and a row without one fails at `!!`.
        val rv = findViewById<RecyclerView>(list)
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 4000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns 0 while no adapter is set, so `waitUntil` can poll a list before the screen has
     * built it.
     */
    private fun Activity.count(list: Int) = findViewById<RecyclerView>(list).adapter?.itemCount ?: 0

    private inline fun <reified T : Activity> Activity.next(): T {
        // The intent is taken off the queue, so a later call sees only starts made after this one.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Product 601 is the one every test uses; each call asks the server afresh rather than reading
     * the screen.
     */
    private fun detail(token: String) = ServiceManager.productService.getProductDetail(token, 601).blockingFirst().data!!

    @Test
    fun likeFavouriteRankingAndWatchAProductFromTheBookDetail() {
        signIn("13800000003")
        // buildActivity sets the component, so a bare Intent carrying only extras is enough.
        val book = Robolectric.buildActivity(PictureBookDetailActivity::class.java, Intent()
                .putExtra("key_picture_book_id", 1001).putExtra("key_cid", 301)).setup().get()
        // The bottom area becomes visible once the detail has loaded, which is when tvMore leads
        // somewhere.
        waitUntil { book.findViewById<View>(R.id.rlBookDetailBottom).visibility == View.VISIBLE }
        book.findViewById<View>(R.id.tvMore).performClick()
        // The ranking screen stays open, and the test later checks that its row follows the like
        // count.
        val ranking = book.next<ProductListActivity>()
        assertEquals("小明", ranking.row(R.id.rvProductList, 0).text(R.id.tvNickName))
        book.row(R.id.rvProductList, 0).performClick()
        val product = book.next<ProductDetailActivity>()
        waitUntil { product.text(R.id.tvName) == "小明" }
        assertEquals("1", product.text(R.id.tvThumb))

        // The like toggles: the count goes from 1 to 2 and back to 1, and the server's isLike from
        // 1 to 0.
        product.findViewById<View>(R.id.ivPraise).performClick()
        waitUntil { product.text(R.id.tvThumb) == "2" }
        assertEquals(1, detail("student3-token").isLike)
        assertEquals(2, detail("student3-token").likeCount)
        // The ranking screen, opened earlier, shows the new count too, so the change reaches other
        // open screens.
        assertEquals("2", ranking.row(R.id.rvProductList, 0).text(R.id.tvPraiseSize))
        product.findViewById<View>(R.id.ivPraise).performClick()
        waitUntil { product.text(R.id.tvThumb) == "1" }
        assertEquals(0, detail("student3-token").isLike)
        assertEquals("1", ranking.row(R.id.rvProductList, 0).text(R.id.tvPraiseSize))

        product.findViewById<View>(R.id.toLeftActionRight).performClick()
        val favourite = product.findViewById<ImageView>(R.id.toLeftActionRight)
        waitUntil { shadowOf(favourite.drawable).createdFromResId == R.drawable.top_collect_icon }
        assertEquals(1, detail("student3-token").isFavorite)

        product.findViewById<View>(R.id.ivWatchProduct).performClick()
        val watch = shadowOf(product).nextStartedActivity
        assertEquals(ReadPictureBookActivity::class.java.name, watch.component!!.className)
        // Product type 1 opens the reader to watch a take, and every bubble passed on already has
        // a recording.
        assertEquals(1, watch.getIntExtra("key_product_type", 0))
        val pages = watch.getParcelableArrayListExtra<Page>("key_page_list")!!
        assertTrue(pages.flatMap { it.bubbles }.all { it.recording.isNotEmpty() })
    }

    @Test
    fun aProductItsMakerDeletedIsNotShownAsFavourite() {
        signIn("13800000003")
        val product = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("key_pid", 601)).setup().get()
        waitUntil { product.text(R.id.tvName) == "小明" }
        // The product is deleted with its maker's token after the screen loaded, so the favourite
        // request targets a product that is gone.
        ServiceManager.productService.deleteProduct(DeleteProductReq("student-token", 601)).blockingFirst()
        val favourite = product.findViewById<ImageView>(R.id.toLeftActionRight)
        favourite.performClick()
        waitUntil { ShadowToast.showedToast("作品不存在") }
        // The icon stays unfavoured after the refusal.
        assertEquals(R.drawable.collect_icon, shadowOf(favourite.drawable).createdFromResId)
    }

    @Test
    fun aProductWhoseDetailDidNotLoadOpensNoReader() {
        signIn("13800000003")
        // With the detail call down, the screen has no pages, so the test waits until the call was
        // tried and then expects no reader to start.
        server.down += "product/getProductDetail"
        val product = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("key_pid", 601)).setup().get()
        waitUntil { server.calls.contains("product/getProductDetail") }
        product.findViewById<View>(R.id.ivWatchProduct).performClick()
        assertEquals(null, shadowOf(product).nextStartedActivity)
    }

    @Test
    fun writeListAndDeleteMyComment() {
        signIn("13800000003")
        val product = Robolectric.buildActivity(ProductDetailActivity::class.java,
                Intent().putExtra("key_pid", 601)).setup().get()
        waitUntil { product.text(R.id.tvComment) == "1" }
        product.findViewById<View>(R.id.ivComment).performClick()
        val write = product.next<CommentActivity>()
        // Four padding spaces plus 7 characters give the 11 that the counter shows; the stored
        // comment has no spaces, as the list check shows.
        write.findViewById<EditText>(R.id.editComment).setText("  小明读得很好听  ")
        assertEquals("11/150", write.text(R.id.sum))
        write.findViewById<View>(R.id.actionRightTv).performClick()
        waitUntil { write.isFinishing }
        // The count rises from 1 to 2 once the comment screen finishes.
        waitUntil { product.text(R.id.tvComment) == "2" }
        assertEquals(1, detail("student3-token").isComment)

        product.findViewById<View>(R.id.llComment).performClick()
        val list = product.next<CommentListActivity>()
        waitUntil { list.count(R.id.rvComment) == 2 }
        // Row 0 holds the new comment, so the list puts the newest first.
        val mine = list.row(R.id.rvComment, 0)
        assertEquals("小红", mine.text(R.id.tvName))
        assertEquals("小明读得很好听", mine.text(R.id.tvContent))

        // Once the user has commented, the same button opens MyCommentActivity instead of
        // CommentActivity.
        product.findViewById<View>(R.id.ivComment).performClick()
        val my = product.next<MyCommentActivity>()
        assertEquals("小明读得很好听", my.row(R.id.rvComment, 0).text(R.id.tvContent))
        // Both dialog classes take the BUTTON_POSITIVE constant from DialogInterface, so the
        // framework constant works on the support dialog.
        my.findViewById<View>(R.id.actionRightTv).performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { my.isFinishing }
        waitUntil { product.text(R.id.tvComment) == "1" }
        assertEquals(0, detail("student3-token").isComment)
        assertEquals(1, ServiceManager.productService.getProductComments("student3-token", 601).blockingFirst().data!!.size)
    }

    @Test
    fun anEmptyOrTooLongCommentIsNotSent() {
        signIn("13800000003")
        val write = Robolectric.buildActivity(CommentActivity::class.java, Intent().putExtra("key_pid", 601)).setup().get()
        // A text of spaces only is not sent; 151 characters show "151/150" and the length toast,
        // and neither text calls commentProduct.
        write.findViewById<EditText>(R.id.editComment).setText("   ")
        write.findViewById<View>(R.id.actionRightTv).performClick()
        write.findViewById<EditText>(R.id.editComment).setText("好".repeat(151))
        assertEquals("151/150", write.text(R.id.sum))
        write.findViewById<View>(R.id.actionRightTv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("评论内容不得超过150字"))
        assertFalse(server.calls.contains("product/commentProduct"))
        assertFalse(write.isFinishing)
    }

    /**
     * Opens class 301 directly, with no class list before it.
     */
    private fun classScreen() = Robolectric.buildActivity(ClassActivity::class.java,
            Intent().putExtra("key_cid", 301).putExtra("key_cname", "一年级一班")).setup().get()

    @Test
    fun classesBooksHomeworkAndAStudentsDoneWorkPlayedInTheReader() {
        signIn("13800000002")
        val classes = Robolectric.buildActivity(ClassListActivity::class.java).setup().get()
        // The teacher has two classes; row 0 is class 301.
        waitUntil { classes.count(R.id.rvClass) == 2 }
        assertEquals("一年级一班", classes.row(R.id.rvClass, 0).text(R.id.tv_class_detail))
        classes.row(R.id.rvClass, 0).performClick()
        val cls = classes.next<ClassActivity>()
        // Both lists load asynchronously: four books and four homework rows.
        waitUntil { cls.count(R.id.rvBooks) == 4 && cls.count(R.id.rvWorks) == 4 }
        assertEquals("我的小猫 My Cat", cls.row(R.id.rvBooks, 1).text(R.id.tvName))
        // homework by date: today's book, then yesterday's
        assertEquals("我的小猫 My Cat", cls.row(R.id.rvWorks, 1).text(R.id.tvTitle))
        // Row 3 is yesterday's 苹果树 homework, done by 1 of 3 students.
        assertEquals("完成 1/3", cls.row(R.id.rvWorks, 3).text(R.id.tvProgress))
        cls.row(R.id.rvWorks, 3).findViewById<View>(R.id.card_view).performClick()

        val work = cls.next<WorksDetailActivity>()
        waitUntil { work.count(R.id.rvDone) == 3 }
        assertEquals("苹果树 Apple Tree", work.text(R.id.tvWTitle))
        assertEquals("小明", work.row(R.id.rvDone, 0).text(R.id.tvName))
        assertEquals("已完成", work.row(R.id.rvDone, 0).text(R.id.tvState))
        assertEquals("未完成", work.row(R.id.rvDone, 1).text(R.id.tvState))
        // A student who has not finished has no work to open, so nothing starts.
        work.row(R.id.rvDone, 1).performClick()
        assertEquals(null, shadowOf(work).nextStartedActivity)
        work.row(R.id.rvDone, 0).performClick()

        val done = work.next<WorkDoneDetailActivity>()
        waitUntil { done.count(R.id.rvProductList) == 1 }
        assertEquals("小明", done.row(R.id.rvProductList, 0).text(R.id.tvNickName))
        done.findViewById<View>(R.id.ivWatch).performClick()
        val watch = shadowOf(done).nextStartedActivity
        assertEquals(1, watch.getIntExtra("key_product_type", 0))
        // Every bubble of the done work has type 0 and a recording.
        assertTrue(watch.getParcelableArrayListExtra<Page>("key_page_list")!!.flatMap { it.bubbles }
                .all { it.bubbleType == 0 && it.recording.isNotEmpty() })
        val reader = Robolectric.buildActivity(ReadPictureBookActivity::class.java, watch).setup().get()
        assertEquals("苹果树 Apple Tree", reader.findViewById<View>(R.id.readPictureBookTopBar)
                .text(R.id.actionTitle))
    }

    @Test
    fun assignedHomeworkShowsInTheClassAndInItsStudentsHomework() {
        signIn("13800000002")
        val cls = classScreen()
        waitUntil { cls.count(R.id.rvWorks) == 4 }
        cls.findViewById<View>(R.id.actionRight).performClick()
        val add = cls.next<AddWorkActivity>()
        add.row(R.id.rvWorks, 0).findViewById<View>(R.id.ivAddPic).performClick()
        // AddWorkActivity picks books for a result, so the select screen is built from that intent
        // and its result is fed back with `receiveResult`.
        val pick = shadowOf(add).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectBooksActivity::class.java, pick.intent).setup().get()
        waitUntil { select.count(R.id.rvBooks) == 4 }
        // today's homework already has 我的小猫
        select.row(R.id.rvBooks, 1).performClick()
        assertTrue(ShadowToast.showedToast("该绘本已布置"))
        // Row 2 is 动物园 (1003); actionRight confirms the pick and sets the result.
        select.row(R.id.rvBooks, 2).performClick()
        select.findViewById<View>(R.id.actionRight).performClick()
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals("动物园 At the Zoo", add.row(R.id.rvWorks, 0).text(R.id.tvTitle))

        add.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { add.isFinishing }
        // The class now shows five homework rows, and the new book is at position 2.
        waitUntil { cls.count(R.id.rvWorks) == 5 }
        assertEquals("动物园 At the Zoo", cls.row(R.id.rvWorks, 2).text(R.id.tvTitle))

        signIn("13800000001")
        val homework = Robolectric.buildActivity(HomeworkActivity::class.java).setup().get()
        // The homework list mixes item types, so only the PictureBook items are matched, by id
        // 1003.
        waitUntil { homework.list.any { it is PictureBook && it.pictureBookId == 1003 } }
    }

    @Test
    fun homeworkWithNoBookIsNotSent() {
        signIn("13800000002")
        val add = Robolectric.buildActivity(AddWorkActivity::class.java,
                Intent().putExtra("key_cid", 301).putExtra("key_cname", "一年级一班")).setup().get()
        // With no book chosen, the screen shows a toast, sends no isAddHomework call and stays
        // open.
        add.findViewById<View>(R.id.actionRight).performClick()
        assertTrue(ShadowToast.showedToast("请选择绘本"))
        assertFalse(server.calls.contains("teacher/isAddHomework"))
        assertFalse(add.isFinishing)
    }
}
