/*
 * Shows one mall commodity. It reads the user's token and the commodity id from the launching
 * intent, then requests that commodity's details. On success it fills two pre-inflated header
 * views and attaches them to a CommodityDetailAdapter in a vertical list. The top bar's right
 * action opens RulesActivity, and the change button only shows a toast.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.adapter.CommodityDetailAdapter
import im.lepu.babamu.bean.GetCommodityDetailReturnInfo
import im.lepu.babamu.network.Result
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ActionBar
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_commodity_detail.*
import org.jetbrains.anko.startActivity

class CommodityDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commodity_detail)

        val token = PreferenceUtil.getUserInfo()?.token.toString()
        // Falls back to 0 when the launching intent carries no "commodityId" extra.
        val commodityId = intent.getIntExtra("commodityId", 0)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Passing the list as parent with attach set to false gives RecyclerView layout params,
        // while the adapter decides placement later.
        val headViewPicture = LayoutInflater.from(this).inflate(R.layout.header_commodity_picture, recyclerView, false)
        val headViewDetail = LayoutInflater.from(this).inflate(R.layout.header_commodity_detail, recyclerView, false)
        // Used for both the width and height of the image request below, giving a square picture
        // as wide as the screen.
        val screenWidth = DisplayUtil.getScreenWidth(this)

        topBar.setOnRightClickCallback { startActivity<RulesActivity>() }

        change.setOnClickListener {
            Toast.makeText(this, R.string.changeToast, Toast.LENGTH_SHORT).show()
        }

        // The loading indicator appears when the request is subscribed and is dismissed on the
        // first result or a failure.
        val observable = ServiceManager.mallService.getCommodityDetail(token, commodityId)
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe{interlude.show(supportFragmentManager)}

        // Both callbacks check isShowing before dismissing, so an indicator that is already gone
        // is not dismissed again.
        observable.subscribeBy(
                onError = { e ->
                    e.printStackTrace()
                    if (interlude.isShowing) interlude.dismiss()
                    toast(e.message)
                },
                onNext = { result: Result<GetCommodityDetailReturnInfo> ->
                    if (interlude.isShowing) interlude.dismiss()
                    result.handleResult { data ->
                        val adapter = CommodityDetailAdapter(this, data?.pictures?.asList())
                        // The image URL is a base read from the "babamu.commodity" system
                        // property, or the built-in default, with the commodity's picture path
                        // appended.
                        GlideApp.with(this)
                                .load(System.getProperty("babamu.commodity", "http://commodity-images.example/") + data?.picture)
                                .override(screenWidth, screenWidth)
                                .fitCenter()
                                .into(headViewPicture.findViewById<ImageView>(R.id.picture))
                        headViewPicture.findViewById<TextView>(R.id.name).text = data?.name
                        // A string template turns the numeric currency value into text for the
                        // TextView.
                        headViewPicture.findViewById<TextView>(R.id.babaCurrency).text = "${data?.babaCurrency}"
                        headViewDetail.findViewById<TextView>(R.id.detail).text = data?.detail
                        // The picture header goes at position 0 and the detail header at position
                        // 1, so both sit above the adapter's picture items in that order.
                        adapter.addHeaderView(headViewPicture, 0)
                        adapter.addHeaderView(headViewDetail, 1)
                        // The adapter is set only after both headers are added, so the first
                        // layout already includes them.
                        recyclerView.adapter = adapter
                    }
                }
        )
    }
}
