package im.lepu.babamu

import android.os.Looper
import im.lepu.babamu.bean.UserInfo
import im.lepu.babamu.util.PreferenceUtil
import io.rong.imkit.RongIM
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Runs the app under Robolectric against the stand-in server, started in-process once (its
 * constructor points the app's API setting at it) and reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: StandInServer = StandInServer.shared()

    @Before
    fun resetState() {
        server.reset()
        // PreferenceUtil and RongIM outlive the Application of the test before
        PreferenceUtil.userInfo = null
        RongIM.getInstance().logout()
    }

    /** Stores the seed's user with this phone number as a log-in does, with the token the server holds. */
    fun signIn(phone: String) {
        val user = server.store.userByPhone(phone)
        PreferenceUtil.userInfo = server.gson.fromJson(server.gson.toJson(user), UserInfo::class.java)
    }

    /** Runs the main looper until the condition holds, while Rx's io threads wait for the server. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
