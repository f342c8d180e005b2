/*
 * Shows either the service agreement or the confidentiality agreement in a WebView, chosen by the
 * data URI of the launching intent. One request fetches both texts and is bound to this activity's
 * lifecycle. The loading indicator from BaseActivity stays up while the request waits. The chosen
 * HTML is then loaded into the WebView.
 */
package im.lepu.babamu.view

import android.os.Bundle

import im.lepu.babamu.R
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.widget.ActionBar

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_agreement.*

/**
 * 用户服务协议+保密协议界面
 */

class AgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        val bar = findViewById<ActionBar>(R.id.topBar)
        val title = when (intent.dataString) {
            "babamu://agreementsa" -> resources.getString(R.string.sa)
            else -> resources.getString(R.string.pa)
        }
        bar.setTitle(title)
        // The loading indicator appears when the request is subscribed and is dismissed when the
        // first result or the failure arrives.
        ServiceManager.systemService.getServiceAgreement().bindThreadAndLifeCycle(this).doOnSubscribe {
            interlude.show(supportFragmentManager)
        }.subscribeBy(onError = {
            if (interlude.isShowing) {
                interlude.dismiss()
            }
            it.printStackTrace()
        }, onNext = { result ->
            if (interlude.isShowing) {
                interlude.dismiss()
            }
            result.handleResult { data ->
                when (intent.dataString) {
                    "babamu://agreementsa" -> webView.loadDataWithBaseURL(null, data?.serviceAgreement, "text/html", "UTF-8", null)
                    else -> webView.loadDataWithBaseURL(null, data?.confidentialityAgreement, "text/html", "UTF-8", null)
                }
            }
        })
        webView.isHorizontalScrollBarEnabled = false//水平不显示小方块
        webView.isVerticalScrollBarEnabled = false//垂直不显示小方块
        webView.settings.setSupportZoom(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy so the WebView releases its resources once the activity is
        // gone.
        webView.destroy()
    }
}
