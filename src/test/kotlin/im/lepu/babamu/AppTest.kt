package im.lepu.babamu

import android.app.Activity
import android.content.Intent
import android.os.Looper
import im.lepu.babamu.bean.UserInfo
import im.lepu.babamu.util.DBHelper
import im.lepu.babamu.util.PreferenceUtil
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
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
        // PreferenceUtil, RongIM and the database helper outlive the Application of the test before
        PreferenceUtil.userInfo = null
        RongIM.getInstance().logout()
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as? DBHelper)?.close(); set(null, null) }
    }

    /** Stores the seed's user with this phone number as a log-in does, with the token the server holds. */
    fun signIn(phone: String) {
        val user = server.store.userByPhone(phone)
        PreferenceUtil.userInfo = server.gson.fromJson(server.gson.toJson(user), UserInfo::class.java)
    }

    /** Signs the seed user in and connects the IM stand-in as that user, as a log-in does. */
    fun connect(phone: String) {
        signIn(phone)
        RongIM.connect(PreferenceUtil.userInfo!!.imToken, object : RongIMClient.ConnectCallback() {
            override fun onTokenIncorrect() {}
            override fun onSuccess(userId: String?) {}
            override fun onError(errorCode: RongIMClient.ErrorCode?) {}
        })
        waitUntil { RongIM.getInstance().currentConnectionStatus == ConnectionStatus.CONNECTED }
    }

    /** The intent of the next screen this one starts, once it has started one. */
    fun Activity.started(): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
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
