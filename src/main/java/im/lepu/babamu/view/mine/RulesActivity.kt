/*
 * Fetches the service terms from the system service in onCreate and shows them as HTML in a web
 * view with scrollbars and zoom turned off. interlude is shown when the request is subscribed and
 * dismissed on either outcome, and errors end in a toast.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_rules.*

class RulesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rules)
        // The view settings are applied before the request goes out, so the content renders with
        // them from its first load.
        webView.setHorizontalScrollBarEnabled(false)
        webView.setVerticalScrollBarEnabled(false)
        webView.settings.setSupportZoom(false)

        ServiceManager.systemService
                .getServiceTerms()
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe { interlude.show(supportFragmentManager) }
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            it.handleResult {
                                // The result data's toString is loaded as HTML in UTF-8, with no
                                // base URL and no history URL.
                                webView.loadDataWithBaseURL(null, it.toString(), "text/html", "UTF-8", null)
                            }
                        }
                )
    }
}
