/*
 * Checks the share sheet that the product, picture book, task book and mine screens show under the
 * fragment tag ShareSheet. Each outside target must dismiss the sheet and start a chooser around
 * an ACTION_SEND intent whose text ends in the screen's own link; closing the sheet starts
 * nothing. The in-app target opens ContactsActivity, and picking a friend and confirming sends a
 * ShareUrlMessage through the IM library, which the test reads back with getLatestMessages.
 */
package im.lepu.babamu.view.babamu

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.discover.ContactsActivity
import im.lepu.babamu.view.discover.ShareUrlMessage
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ShareSheetTest : AppTest() {

    /**
     * The four outside targets; the in-app row llbbm and the close button ivClose are tested apart
     * from these.
     */
    private val outside = listOf(R.id.llwf, R.id.llwc, R.id.llqq, R.id.llsina)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the button of the sheet that the screen shows, and tells whether the sheet went away. */
    private fun FragmentManager.tap(button: Int): Boolean {
        idle()
        val sheet = findFragmentByTag("ShareSheet") as ShareBottomSheet
        sheet.view!!.findViewById<View>(button).performClick()
        idle()
        return findFragmentByTag("ShareSheet") == null
    }

    /** The text that the screen handed to Android's share chooser. */
    private fun Activity.shared(): String {
        // Consumes the started intent, so each share has to be read before the next one starts.
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** The friend or group row with this name in ContactsActivity. */
    private fun ContactsActivity.contact(name: String): View {
        // ContactsRV wraps its list; the RecyclerView is its first child.
        val rv = findViewById<ViewGroup>(R.id.contactsRV).getChildAt(0) as RecyclerView
        rv.measure(0, 0)
        // Rows exist only after layout; first() throws when no row has the name, which is why the
        // caller wraps the lookup in runCatching while it waits.
        rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.nameTV)?.text == name }
    }

    @Test
    fun aProductGoesOutThroughEachTargetAndInAppToAFriend() {
        // The IM connection is needed for the in-app share at the end.
        connect("13800000001")
        val product = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("key_pid", 601)).setup().get()
        // The name appears only once the product has loaded, so the link can be built.
        waitUntil { product.findViewById<TextView>(R.id.tvName).text == "小明" }
        val share = product.findViewById<View>(R.id.actionRight)
        for (target in outside) {
            share.performClick()
            assertTrue(product.supportFragmentManager.tap(target))
            val text = product.shared()
            // The shared text goes in as the assertion's message, so a failure shows what was
            // shared.
            assertTrue(text, text.startsWith("苹果树 Apple Tree\n") && text.endsWith("picProduct.html?productId=601"))
        }
        assertTrue(ShadowToast.showedToast("分享成功"))
        share.performClick()
        assertTrue(product.supportFragmentManager.tap(R.id.ivClose))
        // Closing the sheet starts no screen.
        assertNull(shadowOf(product).nextStartedActivity)

        share.performClick()
        assertTrue(product.supportFragmentManager.tap(R.id.llbbm))
        val pick = shadowOf(product).nextStartedActivity
        // The contacts screen is built from the intent the sheet started, so it knows what to
        // send.
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, pick).setup().get()
        waitUntil { runCatching { contacts.contact("红红") }.isSuccess }
        contacts.contact("红红").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { contacts.isFinishing }

        // The callback fills sent, and waitUntil holds until it does; errors leave it null.
        var sent: List<Message>? = null
        // 10003 is the friend picked above, and the one latest private message with that user must
        // be the card.
        RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.PRIVATE, "10003", 1,
                object : RongIMClient.ResultCallback<List<Message>>() {
                    override fun onSuccess(t: List<Message>) { sent = t }
                    override fun onError(errorCode: RongIMClient.ErrorCode) {}
                })
        waitUntil { sent != null }
        val card = sent!!.single().content as ShareUrlMessage
        assertEquals("苹果树 Apple Tree", card.title)
        // The card's URL is the product's full page address, the same ending as the outside
        // shares.
        assertEquals("https://api.picturebook.example/picProduct.html?productId=601", card.url)
    }

    @Test
    fun theSheetButtonsActOnEveryOtherScreenThatShowsIt() {
        signIn("13800000001")
        // Both detail screens share book 1001, and each outside target must carry the picture-book
        // link.
        val book = Robolectric.buildActivity(PictureBookDetailActivity::class.java, Intent()
                .putExtra("key_picture_book_id", 1001).putExtra("key_cid", 301)).setup().get()
        val task = Robolectric.buildActivity(TaskPictureBookDetailActivity::class.java, Intent()
                .putExtra("key_picture_book_id", 1001)).setup().get()
        for (screen in listOf(book, task)) {
            waitUntil { screen.findViewById<TextView>(R.id.tvTitle).text == "苹果树 Apple Tree" }
            for (target in outside) {
                screen.findViewById<View>(R.id.actionRight).performClick()
                assertTrue(screen.supportFragmentManager.tap(target))
                assertTrue(screen.shared().endsWith("picBook.html?pictureBookId=1001"))
            }
            screen.findViewById<View>(R.id.actionRight).performClick()
            assertTrue(screen.supportFragmentManager.tap(R.id.llbbm))
            // Here only the opening of the contacts screen is checked.
            assertEquals(ContactsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }

        // Each user is signed in and given a fresh main screen, so the shared link must end with
        // that user's id.
        for (phone in listOf("13800000001", "13800000002")) {
            signIn(phone)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            (main.findViewById<ViewGroup>(R.id.mainTabLayout).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
            idle()
            val mine = main.supportFragmentManager.findFragmentById(R.id.fragmentContent)!!
            for (target in outside) {
                mine.view!!.findViewById<View>(R.id.shareLayout).performClick()
                // On this screen the sheet belongs to the fragment, so it is looked up in the
                // fragment's child manager.
                assertTrue(mine.childFragmentManager.tap(target))
                assertTrue(main.shared().endsWith("/u/" + server.store.userByPhone(phone).userId))
            }
        }
    }
}
