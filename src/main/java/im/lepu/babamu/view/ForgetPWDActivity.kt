/*
 * Resets a forgotten password in two steps: the phone number first requests a verification code,
 * then the phone number, the code and a new password are submitted. Both buttons route to one
 * click handler that branches on the view id. A sixty-second countdown disables the code button
 * between requests and restores its label when it ends. On a successful reset the activity returns
 * RESULT_OK with the phone number under "mobile_phone" and finishes.
 */
package im.lepu.babamu.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.ResetPasswordReq
import im.lepu.babamu.bean.SendVerificationCodeReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.closeSoftKeyboard
import im.lepu.babamu.util.isPwdValidate
import im.lepu.babamu.util.md5LowerCase
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_forget_pwd.*

class ForgetPWDActivity : BaseActivity() {
    // Built in onCreate before the listeners are attached, so onClick always finds it initialized.
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)

        // Lasts sixty seconds and ticks once a second; at 42500 ms left the label shows 42,
        // because integer division drops the fraction.
        countDownTimer = object : CountDownTimer(1000 * 60, 1000) {
            // Re-enables the button and restores its original label once the countdown ends.
            override fun onFinish() {
                getVC.let {
                    it.isEnabled = true
                    it.text = resources.getString(R.string.getVC)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                val second = millisUntilFinished / 1000
                getVC.text = String.format("%d秒", second)
                // Disabling on every tick keeps the button locked for the whole countdown.
                getVC.isEnabled = false
            }
        }

        getVC.setOnClickListener { onClick(it) }
        submit.setOnClickListener { onClick(it) }
    }

    // Shared by both buttons; the when matches the clicked view's id against each button's id.
    private fun onClick(view: View) {
        when (view.id) {
            getVC.id -> {
                this@ForgetPWDActivity.closeSoftKeyboard(phoneEt)
                // The countdown starts only for input of exactly 11 characters, while the request
                // below goes out for any non-blank input.
                if (phoneEt.text.length == 11) countDownTimer.start()

                val mp = phoneEt.text.toString().trim()
                if (!phoneEt.text.isBlank()) {
                    // Errors are only printed; the success toast is shown from inside the block
                    // passed to handleNoDataResult.
                    ServiceManager.systemService
                            .sendVerificationCode(SendVerificationCodeReq(mp, 2))
                            .bindThreadAndLifeCycle(this)
                            .subscribeBy(
                                    onError = { it.printStackTrace() },
                                    onNext = {
                                        it.handleNoDataResult {
                                            Toast.makeText(this@ForgetPWDActivity,
                                                    view.resources.getString(R.string.get_vc_success),
                                                    Toast.LENGTH_SHORT).show()
                                        }
                                    }
                            )
                }

            }
            submit.id -> {
                this@ForgetPWDActivity.closeSoftKeyboard(pwdEt)

                val textPWD = pwdEt.text.toString()
                val textVC = vcEt.text.toString()
                val mp = phoneEt.text.toString().trim()

                // A blank phone number or code ends the handler with no message.
                if (mp.isBlank() || textVC.isBlank() || textVC.isBlank()) return

                if (!isPwdValidate(textPWD)) {
                    Toast.makeText(this,
                            view.resources.getString(R.string.pwd_warning),
                            Toast.LENGTH_SHORT).show()
                    return
                }

                // The password is sent through md5LowerCase rather than as typed; interlude is
                // shown on subscribe and dismissed in both the error and next callbacks, each
                // guarded by isShowing.
                ServiceManager.userService.resetPassword(ResetPasswordReq(mp, textVC, textPWD.md5LowerCase()))
                        .bindThreadAndLifeCycle(this)
                        .doOnSubscribe { interlude.show(supportFragmentManager) }
                        .subscribeBy(
                                onError = {
                                    if (interlude.isShowing) interlude.dismiss()
                                    it.printStackTrace()
                                },
                                onNext = {
                                    if (interlude.isShowing) interlude.dismiss()
                                    it.handleNoDataResult {
                                        // Runs inside handleNoDataResult, so the toast, the result
                                        // and finish happen together.
                                        Toast.makeText(this,
                                                view.resources.getString(R.string.resetSuccess),
                                                Toast.LENGTH_SHORT).show()
                                        // The caller can read the phone number back from the
                                        // "mobile_phone" extra.
                                        setResult(Activity.RESULT_OK, Intent().putExtra("mobile_phone", mp))
                                        finish()
                                    }
                                }
                        )
            }
        }
    }
}
