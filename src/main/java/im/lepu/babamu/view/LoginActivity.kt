/*
 * Login screen that prefills the last phone number used and sends the trimmed phone number and
 * MD5-hashed password to the user service. On success it stores the returned user info and
 * connects to RongIM with the returned token. A successful connection saves the phone under
 * "LastUserPhone" and closes the screen. A rejected token causes a new token to be fetched and the
 * connection to be retried. The register and forgot-password screens are opened for a result, and
 * a successful result writes the returned mobile number back into the phone field.
 */
package im.lepu.babamu.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.bean.GetNewImTokenReq
import im.lepu.babamu.bean.LoginReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.md5LowerCase

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.startActivityForResult

/*
 * For login page
 */
class LoginActivity : BaseActivity() {

    /**
     * Request codes that let onActivityResult tell the register result from the forget-password
     * result, so the two values must stay distinct.
     */
    private val requestRegister = 1
    private val requestForgetPWD = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // The key must match the one written after a successful RongIM connection; the empty
        // default leaves the field blank on first launch.
        val lastPhone = sp.getString("LastUserPhone", "")
        phoneEt.setText(lastPhone)

        loginButton.setOnClickListener {onClick(it)}
        register.setOnClickListener {onClick(it)}
        forgetPWD.setOnClickListener {onClick(it)}

        //加载用户名 为空 等待输入 =》 否 密码输入获取焦点
        if (phoneEt.text.isNotEmpty()) {
            pwdEt.requestFocus()
        }
    }

    /**
     * All three click listeners share this handler, which branches on the clicked view's id.
     */
    private fun onClick(view: View){
        when (view.id) {
            R.id.loginButton -> {
                //去掉空格
                val mp = phoneEt.text.toString().trim()
                val pw = pwdEt.text.toString().trim()
                // If either trimmed value is blank, nothing is sent and no message is shown;
                // because the password is trimmed first, surrounding spaces never reach the hash.
                if (mp.isNotBlank() && pw.isNotBlank()) {
                    ServiceManager.userService
                            .login(LoginReq(mp, pw.md5LowerCase()))
                            .bindThreadAndLifeCycle(this)
                            .doOnSubscribe { interlude.show(supportFragmentManager) }
                            .subscribeBy(
                                    onError = {
                                        if (interlude.isShowing)
                                            interlude.dismiss()
                                        it.printStackTrace()
                                    },
                                    onNext = {
                                        if (interlude.isShowing)
                                            interlude.dismiss()
                                        it.handleResult { data ->
                                            data?.let {
                                                // User info is stored before the RongIM connection,
                                                // so it is kept even if the connection then fails; a
                                                // null data payload skips both steps.
                                                PreferenceUtil.userInfo = it
                                                connectRongIM(it.imToken,it.userId)
                                            }

                                        }
                                    }

                            )

                }

            }
            R.id.register -> {
                startActivityForResult<RegisterActivity>(requestRegister)

            }
            R.id.forgetPWD -> {
                startActivityForResult<ForgetPWDActivity>(requestForgetPWD)
            }
        }
    }

    /**
     * 连接融云
     */
    private fun connectRongIM(token: String, uId: String

            ) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onSuccess(userId: String?) {
                // The phone saved here is the field's current untrimmed text, read when the
                // connection succeeds, not the trimmed value that was sent.
                Toast.makeText(this@LoginActivity, resources.getString(R.string.loginSuccess), Toast.LENGTH_SHORT).show()
                //把最后一次的登录用户存储一下
                PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).edit().putString("LastUserPhone", phoneEt.text.toString()).apply()

                this@LoginActivity.finish()
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {

                // The activity stays open so the user can try again; a null errorCode puts "null"
                // into both parts of the message.
                Toast.makeText(this@LoginActivity, "${resources.getString(R.string.loginFail)}->${errorCode?.value}->${errorCode?.message}", Toast.LENGTH_SHORT).show()

            }

            override fun onTokenIncorrect() {

                // Fetches a fresh token for the same user id and calls connectRongIM again; each
                // further incorrect token repeats this with no retry limit.
                ServiceManager.userService
                        .getNewImToken(GetNewImTokenReq(uId))
                        .bindThreadAndLifeCycle(this@LoginActivity)

                        .doOnSubscribe { interlude.show(supportFragmentManager) }

                        .subscribeBy(
                                onNext = {
                                    if (interlude.isShowing)
                                    interlude.dismiss()
                                    it.handleResult { data ->
                                        data?.let { connectRongIM(it.imToken, uId) }

                                    }},
                                onError = {
                                    it.printStackTrace()
                                    if (interlude.isShowing)
                                            interlude.dismiss() }
                        )
            }

        })
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both child screens return the number under "mobile_phone"; if the extra is missing, the
        // field is cleared and the cursor placed at 0.
        if (resultCode == Activity.RESULT_OK && (requestCode == requestRegister || requestCode == requestForgetPWD)) {
                phoneEt.setText(data?.getStringExtra("mobile_phone"))
                phoneEt.setSelection(data?.getStringExtra("mobile_phone")?.length ?: 0)

        }
    }


}
