/*
 * Decides where the launch screen leads. If a stored token and user id exist, it first refreshes
 * the user from the server. Then start() asks for storage permission and either connects to RongIM
 * with the stored IM token or waits one second before opening MainActivity. A successful RongIM
 * connection opens MainActivity after 500 ms, and an incorrect IM token leads to a request for a
 * new one and a reconnect. The sign field carries a reason flag to MainActivity on the timer path.
 */
package im.lepu.babamu.view

import android.Manifest
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.Toast
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.bean.GetNewImTokenReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import java.util.concurrent.TimeUnit

class StartActivity : AppCompatActivity() {

    /**
     * Stays empty unless the server reports the account missing or banned, and it is passed as the
     * "sign" extra only on the path without an IM token.
     */
    var sign = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both token and userId must be present to query the server; otherwise start() runs at
        // once with whatever user is stored.
        val token = PreferenceUtil.userInfo?.token
        val userId = PreferenceUtil.userInfo?.userId
        if (token != null && userId != null) {
            ServiceManager.userService.getUserInfoByToken(token, userId)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy (onError = {
                        it.printStackTrace()
                        // unreachable server: go on with the stored user
                        start()
                    }, onNext = {
                        // Account missing or banned: drop the stored user and flag it for MainActivity
                        if (it.error == "用户不存在或账号被封停") {
                            PreferenceUtil.userInfo = null
                            sign = "OtherDevice"
                            start()
                        }
                        it.handleResult { userInfo ->
                            PreferenceUtil.userInfo = userInfo
                            start()
                        }
                    })
        }else {
            start()
        }
    }

    fun start() {
        // Read before the permission prompt; after the banned case userInfo is null, so imToken is
        // null and the one-second timer path is taken.
        val imToken = PreferenceUtil.userInfo?.imToken
        val uId = PreferenceUtil.userInfo?.userId
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    // A denied permission only shows a toast, and the flow continues either way.
                    if (!it) {
                        toast("未授予读取文件的权限,部分功能无法正常使用")
                    }
                    if (imToken != null && uId != null) {
                        connectRongIM(imToken, uId)
                    }else {
                        // bindUntilEvent drops the timer if the activity is destroyed first, so
                        // MainActivity is not started from a destroyed activity.
                        Observable.timer(1, TimeUnit.SECONDS).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                                .subscribe {
                                    startActivity(Intent(this, MainActivity::class.java).putExtra("sign", sign))
                                    finish()
                                }
                    }
                }
    }

    fun connectRongIM(token: String, uId:String) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onSuccess(uid: String?) {
                Observable.timer(500, TimeUnit.MILLISECONDS).bindUntilEvent(this@StartActivity, Lifecycle.Event.ON_DESTROY)
                        .subscribe {
                            startActivity(Intent(this@StartActivity, MainActivity::class.java))
                            finish()
                        }
            }

            // On a connect error only a toast with the code and message is shown; the activity
            // neither navigates nor finishes.
            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                Toast.makeText(this@StartActivity, getString(R.string.loginFail) + "->" + errorCode?.value + "->" + errorCode?.message, Toast.LENGTH_SHORT).show()
            }

            override fun onTokenIncorrect() {
                // A failed request retries with the old token, while a successful one reconnects
                // with the returned imToken.
                ServiceManager.userService.getNewImToken(GetNewImTokenReq(uId)).bindThreadAndLifeCycle(this@StartActivity).subscribeBy (onError = { e ->
                    e.printStackTrace()
                    connectRongIM(token, uId)
                }, onNext = { getNewImTokenRsp ->
                    getNewImTokenRsp.handleResult {
                        // A missing token becomes an empty string and is still passed to
                        // connectRongIM.
                        val newToken = it?.imToken ?: ""
                        connectRongIM(newToken, uId)
                    }
                })
            }
        })
    }
}
