/*
 * Drives the app's launch path: StartActivity is built from the launcher intent and starts
 * MainActivity with an intent whose "sign" extra records how the stored session fared, and
 * MainActivity is then built from that intent. The tests cover four cases: no stored user gives an
 * empty sign and the guest home screen; a stored user is refreshed and connected to RongIM; an
 * unreachable server keeps the stored user; a removed account gives "OtherDevice", clears the user
 * and leads to login. Each test changes `server.store` or `server.down` before `launch()`, because
 * StartActivity reads the server while it sets up. The last test checks the tab bar and that the
 * third tab picks its fragment by the signed-in role.
 */
package im.lepu.babamu.view

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.adapter.FalsePictureBookListAdapter
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.view.babamu.BaBaMuFragment
import im.lepu.babamu.view.discover.DiscoverFragment
import im.lepu.babamu.view.mine.StudentMineFragment
import im.lepu.babamu.view.mine.TeacherMineFragment
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {

    @Before
    fun grantStorage() {
        // Runs before every test, so StartActivity finds write access to external storage already
        // granted when it sets up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Launches the app as the launcher does and returns the intent that StartActivity opens MainActivity with. */
    private fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The `!!` fails the test at once if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val start = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        // Asserting the class keeps every test on the StartActivity to MainActivity path before
        // the sign extra is read.
        val next = start.started()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return next
    }

    /**
     * Tab views are the children of the first child of mainTabLayout; in these tests position 0 is
     * home, 1 discover and 2 mine.
     */
    private fun MainActivity.tab(position: Int) =
            (findViewById<ViewGroup>(R.id.mainTabLayout).getChildAt(0) as ViewGroup).getChildAt(position).performClick()

    /**
     * The fragment that now sits in fragmentContent, which is the one the selected tab shows.
     */
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragmentContent)

    @Test
    fun startWithNoStoredUserShowsTheGuestMainScreen() {
        val intent = launch()
        // An empty sign marks a launch with no stored user; the stored-user tests below get null
        // instead.
        assertEquals("", intent.getStringExtra("sign"))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(main.shown is BaBaMuFragment)
        val books = main.findViewById<RecyclerView>(R.id.hbRecyclerView)
        assertTrue(books.adapter is FalsePictureBookListAdapter)
        val playLists = main.findViewById<RecyclerView>(R.id.medRecyclerView)
        // Play lists arrive asynchronously, so the test waits until their adapter holds an item.
        waitUntil { playLists.adapter!!.itemCount > 0 }

        // `measure(0, 0)` is an UNSPECIFIED spec for both sides; the 1000 by 1000 layout makes
        // RecyclerView create a holder for position 0.
        books.measure(0, 0)
        books.layout(0, 0, 1000, 1000)
        books.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A guest who taps a book is sent to LoginActivity instead of the book detail.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun startWithAStoredUserRefreshesItAndConnectsIm() {
        signIn("13800000001")
        // The nickname changes on the server after sign-in, so the later PreferenceUtil check
        // proves that launch fetched fresh user info.
        server.store.userById("10001").nickname = "小明明"
        val intent = launch()
        assertNull(intent.getStringExtra("sign"))
        assertEquals("小明明", PreferenceUtil.userInfo?.nickname)
        assertEquals(ConnectionStatus.CONNECTED, RongIM.getInstance().currentConnectionStatus)
    }

    @Test
    fun startWhenTheServerIsUnreachableGoesOnWithTheStoredUser() {
        signIn("13800000001")
        // Taking user/getUserInfo down makes the refresh fail; the stored user 10001 must still be
        // there afterwards.
        server.down += "user/getUserInfo"
        assertNull(launch().getStringExtra("sign"))
        assertEquals("10001", PreferenceUtil.userInfo?.userId)
    }

    @Test
    fun startWhenTheAccountIsGoneClearsItAndOffersLogIn() {
        signIn("13800000001")
        // Removing user 10001 from the store leaves the stored session pointing at an account the
        // server no longer has.
        server.store.users.remove(server.store.userById("10001"))
        val intent = launch()
        assertEquals("OtherDevice", intent.getStringExtra("sign"))
        assertNull(PreferenceUtil.userInfo)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // MainActivity shows this dialog during setup because of the OtherDevice sign; the looper
        // is idled so that work posted by the button click runs.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabsSwitchAndTheMineTabFollowsTheRole() {
        // 13800000002 is a teacher account, as the TeacherMineFragment assertion shows.
        signIn("13800000002")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tab(1)
        // Idling runs the fragment change the click posted, so `shown` is read after the change.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.shown is DiscoverFragment)
        main.tab(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.shown is TeacherMineFragment)

        // The same activity stays open; switching to tab 0 and back to tab 2 makes the mine tab be
        // chosen again under the student role.
        signIn("13800000001")
        main.tab(0)
        main.tab(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.shown is StudentMineFragment)
    }
}
