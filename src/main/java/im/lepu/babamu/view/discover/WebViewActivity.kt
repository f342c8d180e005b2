/*
 * Shows a web page in a JavaScript-enabled WebView, loading the address from the "URL" extra and
 * setting an optional top bar title from the "Title" extra.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.util.logE
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        val url = intent.getStringExtra("URL")
        val title = intent.getStringExtra("Title")

        logE(url)
        webView.loadUrl(url)
        // Without a "Title" extra, the top bar keeps the title it already has.
        if (title != null) {
            topBar.setTitle(title)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }
}
