/*
 * Shows an ad in a WebView titled from the key_ad_title extra, loading either the key_ad_url link
 * or the key_ad_content HTML string. JavaScript is on, zoom is off, and wide-viewport overview
 * mode is used so pages fit the screen width.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.webkit.WebView
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ActionBar

class AdActivity :BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)
        // A missing key_ad_type extra gives 0, so the HTML content branch runs unless the sender
        // passes exactly 1.
        val type = intent.getIntExtra("key_ad_type", 0)
        val adContent = intent.getStringExtra("key_ad_content")
        val adTitle = intent.getStringExtra("key_ad_title")
        val adUrl = intent.getStringExtra("key_ad_url")
        val bar = findViewById<ActionBar>(R.id.topBar)
        bar.setTitle(adTitle)
        val web = findViewById<WebView>(R.id.webView)
        web.isHorizontalScrollBarEnabled = false
        web.isVerticalScrollBarEnabled = false
        val wSettings = web.settings
        wSettings.setSupportZoom(false)
        wSettings.javaScriptEnabled = true
        wSettings.useWideViewPort =  true // 将图片调整到适合webview的大小
        wSettings.loadWithOverviewMode = true
        // type 1 loads the ad link, anything else renders the HTML content
        if (type == 1){
            findViewById<WebView>(R.id.webView).loadUrl(adUrl)
        }else{
            // The null base URL means the HTML string is rendered without any page origin to
            // resolve relative links against.
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, adContent, "text/html", "UTF-8", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView when the activity is torn down, after super.onDestroy, to release
        // its resources.
        findViewById<WebView>(R.id.webView).destroy()
    }
}
