/*
 * Loads the signed-in user's bills once, when the activity is created, and shows them in a list
 * along with the user's currency balance. The loading dialog opens when the request is subscribed
 * and closes on the first result or on an error. Each result either fills the list or switches to
 * the empty message.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.view.View
import im.lepu.babamu.R
import im.lepu.babamu.adapter.BillsAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_bills.*

class BillsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bills)

        val userInfo = PreferenceUtil.userInfo
        // String templating turns a missing user or token into the text "null" instead of failing,
        // so the request is still sent.
        val token = "${userInfo?.token}"

        ServiceManager.mallService
                .getBills(token)
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe {
                    // The loading dialog shows when the request starts; the first result or a
                    // failure dismisses it.
                    interlude.show(supportFragmentManager)
                }
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            toast(it.message)
                        },
                        onNext = {
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            // return value 7: hide the list and show the empty message
                            if (it.returnValue == 7) {
                                listView.visibility = View.GONE
                                noMessage.visibility = View.VISIBLE
                            }

                            it.handleResult { bills ->
                                listView.visibility = View.VISIBLE
                                noMessage.visibility = View.GONE

                                // A null payload shows the text "null" here, because toString on a
                                // null receiver returns that.
                                userBabaCurrency.text = bills?.userBabaCurrency.toString()
                                listView.adapter = BillsAdapter(this, bills?.bills)
                            }

                        }
                )
    }
}
