/*
 * Shows the user's commodity grid and balance, fetched once in onCreate from the mall service
 * using the stored login token. A dialog held in interlude is shown when the request is subscribed
 * and dismissed on either outcome, and errors end in a toast. The result fills a two-column grid
 * whose item taps open CommodityDetailActivity. The list view carries the balance in its title and
 * opens BillsActivity through onClick.
 */
package im.lepu.babamu.view.mine

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import im.lepu.babamu.R
import im.lepu.babamu.adapter.CommodityListAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_points.*
import org.jetbrains.anko.startActivity

class PointsActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points)

        val token = PreferenceUtil.getUserInfo()?.token

        list.setOnClickListener(this)

        topBar.setOnRightClickCallback {
            startActivity<RulesActivity>()
        }

        // The request starts only after setContentView, because the callbacks below use the
        // synthetic view references.
        ServiceManager.mallService
                .getCommodities(token = token.toString())
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe { interlude.show(supportFragmentManager) }
                .subscribeBy(
                        onNext = {
                            if (interlude.isShowing)
                                interlude.dismiss()
                            it.handleResult {
                                // The layout manager is set only once data arrives, together with
                                // the adapter, so the grid stays empty until then.
                                recyclerView.layoutManager = GridLayoutManager(this, 2)

                                // The result data is asserted non-null here, so a result without
                                // data throws instead of showing an empty grid.
                                val commodities = it!!.commodities

                                val myAdapter = CommodityListAdapter(commodities, this)
                                myAdapter.setOnItemClickCallback {
                                    // Inside this callback, it is the tapped item and not the
                                    // result data; its commodityId goes to the detail screen as
                                    // the "commodityId" extra.
                                    startActivity(Intent(this, CommodityDetailActivity::class.java).putExtra("commodityId", it.commodityId))
                                }
                                recyclerView.adapter = myAdapter
                                // The title is the balance followed by the bbb string text, so a
                                // balance of 120 shows "120" with that text right after it.
                                list.title = it.babaCurrencyBalance.toString() + resources.getString(R.string.bbb)

                            }
                        },
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing)
                                interlude.dismiss()
                            toast(it.message)
                        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.list -> startActivity<BillsActivity>()
        }
    }
}
