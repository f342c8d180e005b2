/*
 * Registers a new account by phone number, verification code and password. onCreate builds the
 * agreement text, creates a 60-second countdown for the code button and sends both button clicks
 * to one onClick, which branches on the view id. The code branch asks the system service to send a
 * code; the register branch validates the input, hashes the password and calls the user service.
 * On success the activity returns the phone number to its caller and closes.
 */
package im.lepu.babamu.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.bean.RegisterReq
import im.lepu.babamu.bean.SendVerificationCodeReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.closeSoftKeyboard
import im.lepu.babamu.util.isPwdValidate
import im.lepu.babamu.util.md5LowerCase

import io.reactivex.rxkotlin.subscribeBy

class RegisterActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the click listeners are attached, so onClick never reaches it
     * uninitialised.
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Two anchors with the babamu scheme are placed between string resources, giving hint text
        // followed by two linked agreement titles.
        findViewById<TextView>(R.id.agreements).text = Html.fromHtml("${resources.getString(R.string.registerHint)}<a href='babamu://agreementsa'>《${resources.getString(R.string.sa)}》</a>${resources.getString(R.string.and)}<a href='babamu://agreementpa'>《${resources.getString(R.string.pa)}》</a>")
        findViewById<TextView>(R.id.agreements).movementMethod = LinkMovementMethod()//使超链接起作用

        // Runs for 60 seconds and ticks once per second; while it runs the code button is disabled
        // so a new code cannot be requested.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000) {
            override fun onFinish() {
                // Restores the button's label and enabled state once the countdown ends.
                findViewById<TextView>(R.id.getVC).isEnabled = true
                findViewById<TextView>(R.id.getVC).text = resources.getString(R.string.getVC)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division gives whole seconds, so 59400 ms remaining shows as 59.
                findViewById<TextView>(R.id.getVC).text = String.format("%d秒", millisUntilFinished / 1000)
                findViewById<TextView>(R.id.getVC).isEnabled = false
            }

        }

        findViewById<TextView>(R.id.getVC).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.registerButton).setOnClickListener { onClick(it) }
    }

    private fun onClick(view: View) {
        when (view.id) {

            R.id.getVC -> {
                closeSoftKeyboard(this, findViewById<EditText>(R.id.phoneEt))

                // The countdown starts only when the untrimmed field holds exactly 11 characters.
                if (findViewById<EditText>(R.id.phoneEt).text.length == 11) {
                    countDownTimer.start()
                }

                // The trimmed number is sent, and the request goes out whenever the field is not
                // blank, whatever its length.
                val mp = findViewById<EditText>(R.id.phoneEt).text.toString().trim()
                if (findViewById<EditText>(R.id.phoneEt).text.isNotBlank()) {
                    ServiceManager.systemService.sendVerificationCode(SendVerificationCodeReq(mp, 1))
                            .bindThreadAndLifeCycle(this)
                            .subscribeBy(onNext = {
                                it.handleNoDataResult {
                                    // Only the lambda passed to handleNoDataResult shows the
                                    // success toast; errors are only printed.
                                    Toast.makeText(this,view.resources.getString(R.string.get_vc_success),Toast.LENGTH_SHORT).show()
                                }
                            }, onError = {
                                it.printStackTrace()
                            })
                }
            }

            R.id.registerButton -> {
                closeSoftKeyboard(this, findViewById<EditText>(R.id.pwdEt))

                val pwd = findViewById<EditText>(R.id.pwdEt).text.toString()
                val code = findViewById<EditText>(R.id.vcEt).text.toString()
                val mp = findViewById<EditText>(R.id.phoneEt).text.toString().trim()
                // Registration proceeds only when both the phone number and the verification code
                // are non-blank.
                if (mp.isNotBlank() && code.isNotBlank() && code.isNotBlank()) {
                    // A password that fails isPwdValidate stops here with a warning toast, and no
                    // request is sent.
                    if (!isPwdValidate(pwd)){
                        Toast.makeText(this,view.resources.getString(R.string.pwd_warning),Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The server receives the lowercase MD5 hash of the password, not the plain
                    // text.
                    ServiceManager.userService.register(RegisterReq(mp, md5LowerCase(pwd), code))
                            .bindThreadAndLifeCycle(this)
                            .doOnSubscribe {
                                // The interlude shows when the request is subscribed, and both
                                // onNext and onError dismiss it if it is still showing.
                                interlude.show(supportFragmentManager)
                            }
                            .subscribeBy(
                                    onNext = {
                                        if (interlude.isShowing) interlude.dismiss()
                                        it.handleNoDataResult {
                                            Toast.makeText(this,view.resources.getString(R.string.register_success),Toast.LENGTH_SHORT).show()
                                            // The caller receives RESULT_OK and the trimmed phone
                                            // number under the "mobile_phone" extra.
                                            setResult(Activity.RESULT_OK, Intent().putExtra("mobile_phone", mp))
                                            finish()
                                        }
                                    },
                                    onError = {
                                        if (interlude.isShowing) interlude.dismiss()
                                        it.printStackTrace()
                                    })
                }
            }


        }
    }

}
