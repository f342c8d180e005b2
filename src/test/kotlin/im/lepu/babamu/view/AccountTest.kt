/*
 * Drives the account screens end to end against AppTest's in-process server: log-in, registration
 * with an SMS code, password reset and the two agreement pages. Each test types into the real
 * views and clicks the real buttons, then waits with waitUntil, because the calls run off the main
 * thread and their answers reach the screens through the main looper. The assertions check both
 * what the app keeps (PreferenceUtil.userInfo and the IM connection status) and what the server
 * saw (its list of calls and its store of sent codes).
 */
package im.lepu.babamu.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.md5LowerCase
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    /**
     * A null text leaves the field empty, since TextView.setText(null) shows an empty string.
     */
    private fun Activity.type(id: Int, text: String?) = findViewById<EditText>(id).setText(text)

    /**
     * Only fills the fields and clicks; callers then wait for a toast or for the screen to finish.
     */
    private fun logIn(login: LoginActivity, phone: String, password: String) {
        login.type(R.id.phoneEt, phone)
        login.type(R.id.pwdEt, password)
        login.findViewById<TextView>(R.id.loginButton).performClick()
    }

    @Test
    fun logInStoresTheUserAndConnectsIm() {
        val login = Robolectric.setupActivity(LoginActivity::class.java)
        logIn(login, "13800000001", "")
        // An empty password must be rejected on the device, so the server never receives a
        // user/login call.
        assertFalse(server.calls.contains("user/login"))

        logIn(login, "13800000001", "wrong1")
        waitUntil { ShadowToast.showedToast("手机号或密码错误") }
        // After a wrong password, nothing is stored for the user.
        assertNull(PreferenceUtil.userInfo)

        logIn(login, "13800000001", "abc123")
        waitUntil { login.isFinishing }
        assertEquals("10001", PreferenceUtil.userInfo?.userId)
        // The stored token must be the one the server holds for user 10001.
        assertEquals(server.store.userById("10001").token, PreferenceUtil.userInfo?.token)
        // This is checked straight after the screen finishes, with no further wait.
        assertEquals(ConnectionStatus.CONNECTED, RongIM.getInstance().currentConnectionStatus)
        // the device log keeps no password or token
        assertTrue(ShadowLog.getLogs().none { "abc123".md5LowerCase() in it.msg || PreferenceUtil.userInfo!!.token!! in it.msg })
    }

    @Test
    fun registerWithTheSmsCodeThenLogIn() {
        val login = Robolectric.setupActivity(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.register).performClick()
        // Robolectric does not launch started activities, so the register screen is built by hand
        // from the intent the log-in screen sent.
        val started = shadowOf(login).nextStartedActivityForResult
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started.intent).setup().get()

        register.type(R.id.phoneEt, "13900000009")
        register.findViewById<TextView>(R.id.getVC).performClick()
        // The server keeps codes under the phone number plus a suffix: 1 for this registration
        // flow and 2 for the reset flow below.
        waitUntil { server.store.codes.containsKey("13900000009/1") }
        register.type(R.id.vcEt, server.store.codes["13900000009/1"])
        register.type(R.id.pwdEt, "pass99")
        register.findViewById<TextView>(R.id.registerButton).performClick()
        waitUntil { register.isFinishing }
        val result = shadowOf(register).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        // Handing the register result back to the log-in screen fills in its phone field with the
        // new number.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("13900000009", login.findViewById<EditText>(R.id.phoneEt).text.toString())
        login.type(R.id.pwdEt, "pass99")
        login.findViewById<TextView>(R.id.loginButton).performClick()
        waitUntil { login.isFinishing }
        assertEquals("13900000009", PreferenceUtil.userInfo?.mobilePhone)
    }

    @Test
    fun resetThePasswordThenLogInWithTheNewOne() {
        val forget = Robolectric.setupActivity(ForgetPWDActivity::class.java)
        forget.type(R.id.phoneEt, "13800000002")
        forget.findViewById<TextView>(R.id.getVC).performClick()
        waitUntil { server.store.codes.containsKey("13800000002/2") }
        // Uses a code that differs from the real one: if the server's code happened to be 000000,
        // takeIf gives null and the field stays empty, which is still wrong.
        forget.type(R.id.vcEt, "000000".takeIf { it != server.store.codes["13800000002/2"] })
        forget.type(R.id.pwdEt, "newpass1")
        forget.findViewById<TextView>(R.id.submit).performClick()
        waitUntil { ShadowToast.showedToast("验证码错误") }

        forget.type(R.id.vcEt, server.store.codes["13800000002/2"])
        forget.findViewById<TextView>(R.id.submit).performClick()
        waitUntil { forget.isFinishing }

        val login = Robolectric.setupActivity(LoginActivity::class.java)
        // After the reset, the seed password abc123 must fail and only the new one logs in.
        logIn(login, "13800000002", "abc123")
        waitUntil { ShadowToast.showedToast("手机号或密码错误") }
        logIn(login, "13800000002", "newpass1")
        waitUntil { login.isFinishing }
        assertEquals(0, PreferenceUtil.userInfo?.role)
    }

    @Test
    fun eachAgreementOpensByItsLinkAndShowsItsText() {
        val app = RuntimeEnvironment.getApplication()
        // For each link, the manifest must route it to AgreementActivity, the title must come from
        // its string resource, and the web view must receive the server's text.
        for ((link, title, text) in listOf(
                Triple("babamu://agreementsa", R.string.sa, server.store.serviceAgreement),
                Triple("babamu://agreementpa", R.string.pa, server.store.confidentialityAgreement))) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            assertEquals(AgreementActivity::class.java.name,
                    app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
            val agreement = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
            assertEquals(app.getString(title), agreement.findViewById<TextView>(R.id.actionTitle).text.toString())
            val webView = agreement.findViewById<WebView>(R.id.webView)
            waitUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data == text }
            // Confirms the seed text is not empty, so the match above shows that real text
            // arrived.
            assertTrue(text.isNotEmpty())
        }
        // unreachable, the text can't come, and the loading indicator goes
        server.down += "system/serviceAgreement"
        // Marking the endpoint as down makes the call fail.
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("babamu://agreementsa"))).setup().get()
        // The wait ends only once the screen has dismissed its loading dialog after the failure.
        waitUntil { !agreement.interlude.isShowing }
    }
}
