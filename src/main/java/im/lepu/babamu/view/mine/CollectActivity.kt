/*
 * Shows the user's favourites in one RecyclerView that switches between two data sets, picture
 * books and products, chosen by a two-tab bottom bar. Selecting or reselecting a tab and every
 * onResume each call one of two loaders with the stored token. Each loader calls interlude.show
 * when the request is subscribed, then installs its own adapter and switches between the list and
 * the noMessage text. Each response is flattened into one mixed row list in which a createTime
 * entry comes before that group's favourites. Picture books are also copied into books so that a
 * tapped item's position among books alone can be passed on.
 */
package im.lepu.babamu.view.mine

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

import im.lepu.babamu.R
import im.lepu.babamu.adapter.PictureBookAdapter
import im.lepu.babamu.adapter.ProductsListAdapter
import im.lepu.babamu.bean.GetFavoritePictureBookListReturnInfo
import im.lepu.babamu.bean.GetFavoriteProductListReturnInfo
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.TextTabEntity
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.babamu.PictureBookDetailActivity
import im.lepu.babamu.view.babamu.ProductDetailActivity

import io.reactivex.rxkotlin.subscribeBy

/**
 *  收藏
 */
class CollectActivity : BaseActivity() {
    /**
     * Both adapters are created once and reused; switching tabs only swaps which one the shared
     * RecyclerView holds.
     */
    private val pictureBookAdapter = PictureBookAdapter()
    private val productAdapter = ProductsListAdapter()
    /**
     * Rows for pictureBookAdapter: each group's createTime followed by its favourites.
     * changePictureBookListType rebuilds it on every successful picture book load.
     */
    val list = arrayListOf<Any>() // 绘本列表
    /**
     * Same favourites as list, in the same order, but without the createTime rows, so a position
     * here counts books only.
     */
    private val books = arrayListOf<MyPictureBook>() // 绘本列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)

        // With no stored user info, `?.` yields null and toString turns it into the text "null".
        // This value is captured once for the tab listener, while onResume reads it again.
        val token = PreferenceUtil.getUserInfo()?.token.toString()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // 设置底部工具栏的数据
        findViewById<CommonTabLayout>(R.id.bottomBar).setTabData(arrayListOf<CustomTabEntity>(
                TextTabEntity(resources.getString(R.string.painting)),
                TextTabEntity(resources.getString(R.string.production))))
        // 工具栏点击监听
        findViewById<CommonTabLayout>(R.id.bottomBar)
                .setOnTabSelectListener(object : OnTabSelectListener {
                    // Position 0 is the picture book tab and 1 the product tab, in the order
                    // passed to setTabData; any other position does nothing.
                    override fun onTabSelect(position: Int) {
                        when (position) {
                            0 -> {
                                loadPictureBookData(token)
                                // The empty-state text is set at once, but whether it is visible
                                // is decided only when the response arrives.
                                findViewById<TextView>(R.id.noMessage).setText(
                                        resources.getString(R.string.noPictureBook))
                            }
                            1 -> {
                                loadProductListData(token)
                                findViewById<TextView>(R.id.noMessage).setText(
                                        resources.getString(R.string.noProduct))
                            }
                        }
                    }

                    // Reselect repeats the select logic, so tapping the current tab again reloads
                    // it.
                    override fun onTabReselect(position: Int) {
                        when (position) {
                            0 -> {
                                loadPictureBookData(token)
                                findViewById<TextView>(R.id.noMessage).setText(
                                        resources.getString(R.string.noPictureBook))
                            }
                            1 -> {
                                loadProductListData(token)
                                findViewById<TextView>(R.id.noMessage).setText(
                                        resources.getString(R.string.noProduct))
                            }
                        }
                    }
                })
        pictureBookAdapter.setOnItemCallback {
            // Looks up the tapped favourite in books by equality. For rows [time, A, B, time, C],
            // tapping C gives 2, not its row position 4. If the item is not found the result is
            // -1, and if it appears twice it is the later position.
            val index = books.lastIndexOf(it)
            startActivity(Intent(this, PictureBookDetailActivity::class.java)
                            .putExtra("key_picture_book_id", it.pictureBookId)
                            .putExtra("key_cid", it.classId)
                            .putExtra("key_book_index", index))
        }
        // Products pass only their id, which is why no separate product list is kept.
        productAdapter.setOnItemCallback {
            startActivity(Intent(this, ProductDetailActivity::class.java)
                            .putExtra("key_pid", it.productId))
        }
    }

    override fun onResume() {
        super.onResume()
        val token = PreferenceUtil.getUserInfo()?.token.toString()
        // Since onResume also runs after onCreate, this makes the first fetch, and it refetches
        // the current tab each time the activity returns to the foreground.
        when (findViewById<CommonTabLayout>(R.id.bottomBar).currentTab) {
            0 -> {
                loadPictureBookData(token)
                findViewById<TextView>(R.id.noMessage).setText(
                        resources.getString(R.string.noPictureBook))
            }
            1 -> {
                loadProductListData(token)
                findViewById<TextView>(R.id.noMessage).setText(
                        resources.getString(R.string.noProduct))
            }
        }
    }

    /**
     * Flow: fetch, close interlude, attach pictureBookAdapter, then either clear the rows or
     * rebuild them from the response.
     */
    private fun loadPictureBookData(token: String) {
        ServiceManager.pictureBookService
                .getFavoritePictureBookList(token).bindThreadAndLifeCycle(this)
                .doOnSubscribe{ interlude.show(supportFragmentManager) }
                .subscribeBy(onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) {
                        // Guarded so that dismiss is called only while interlude reports it is
                        // showing.
                        interlude.dismiss()
                    }
                    // The tab shows its own rows, not those of the tab before it.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = pictureBookAdapter
                    toast(it.message)
                }, onNext = {
                    if (interlude.isShowing) {
                        interlude.dismiss()
                    }
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = pictureBookAdapter
                    if (it.returnValue != 1) {
                        // Any returnValue other than 1 empties the rows. Only 7 also swaps to the
                        // empty-state text; other codes leave visibility as it was.
                        pictureBookAdapter.setData(null)
                        pictureBookAdapter.notifyDataSetChanged()
                        if (it.returnValue == 7) {
                            findViewById<TextView>(R.id.noMessage).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        }
                    }
                    it.handleResult {
                        // Restores the list view in case an earlier empty response had hidden it.
                        findViewById<TextView>(R.id.noMessage).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        // list and books must be rebuilt before setData so that positions from
                        // lastIndexOf match the rows shown.
                        changePictureBookListType(it)
                        pictureBookAdapter.setData(list)
                        pictureBookAdapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Mirrors loadPictureBookData with productAdapter, but the rows are built into a fresh list
     * and no books-like copy is kept.
     */
    private fun loadProductListData(token: String) {
        ServiceManager.productService
                .getFavoriteProductList(token).bindThreadAndLifeCycle(this)
                .doOnSubscribe { interlude.show(supportFragmentManager) }
                .subscribeBy(onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) {
                        interlude.dismiss()
                    }
                    // The tab shows its own rows, not those of the tab before it.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = productAdapter
                    toast(it.message)
                }, onNext = {
                    if (interlude.isShowing) {
                        interlude.dismiss()
                    }

                    findViewById<RecyclerView>(R.id.recyclerView).adapter = productAdapter
                    if (it.returnValue != 1) {
                        productAdapter.setData(null)
                        productAdapter.notifyDataSetChanged()
                        if (it.returnValue == 7) {
                            // Code 7 hides the list and shows the empty-state text, as in the
                            // picture book loader.
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                            findViewById<TextView>(R.id.noMessage).visibility = View.VISIBLE
                        }
                    }
                    it.handleResult {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noMessage).visibility = View.GONE
                        // The converted list is new on every load, so it shares nothing with the
                        // list field.
                        productAdapter.setData(changeOtherProductListType(it))
                        productAdapter.notifyDataSetChanged()
                    }
                })
    }

    // 把绘本数据转换成列表
    fun changePictureBookListType(data: List<GetFavoritePictureBookListReturnInfo>?) {
        // Both are cleared together so they stay in step; null data leaves both empty.
        list.clear()
        books.clear()
        data?.forEach {
            // Example: two groups with 2 and 1 favourites give 5 rows in list and 3 entries in
            // books.
            list.add(it.createTime)
            it.favoriteList.forEach { favorite ->
                list.add(favorite)
                books.add(favorite)
            }
        }
    }

    // 把其他产品分开来
    private fun changeOtherProductListType(data: List<GetFavoriteProductListReturnInfo>?)
            : ArrayList<Any> {
        // A local list, not the list field, so product rows never overwrite the picture book rows.
        val list = arrayListOf<Any>()
        data?.forEach {
            list.add(it.createTime)
            it.favoriteList.forEach { favorite -> list.add(favorite) }
        }
        return list
    }
}
