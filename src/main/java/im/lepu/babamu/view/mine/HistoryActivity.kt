/*
 * Shows the user's viewing history for picture books, products and music in one RecyclerView,
 * switched by a three-tab bottom bar. Each tab selection, reselection and every onResume calls the
 * matching load method. Each load method swaps its own adapter into the shared list view and then
 * fills it. The list it gets is flat: each group's createTime is followed by that group's records.
 * The picture-book path also keeps the records alone in books, so a tapped item can be turned back
 * into a position that ignores the time rows.
 */
package im.lepu.babamu.view.mine

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import im.lepu.babamu.R
import im.lepu.babamu.adapter.HistoryMusicListAdapter
import im.lepu.babamu.adapter.HistoryPictureBookAdapter
import im.lepu.babamu.adapter.ProductsListAdapter
import im.lepu.babamu.bean.GetHistoryMusicListReturnInfo
import im.lepu.babamu.bean.GetHistoryProductsReturnInfo
import im.lepu.babamu.bean.HistoryPictureBookResp
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.TextTabEntity
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.babamu.PictureBookDetailActivity
import im.lepu.babamu.view.babamu.ProductDetailActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import io.reactivex.rxkotlin.subscribeBy

class HistoryActivity : BaseActivity() {
    private val historyPictureBookAdapter = HistoryPictureBookAdapter()

    private val productsListAdapter = ProductsListAdapter()

    private val historyListMusicAdapter = HistoryMusicListAdapter()


    /**
     * Flattened picture-book rows, with time headers mixed with records. It is cleared and
     * refilled in place by changePictureBookListType and then handed to historyPictureBookAdapter.
     */
    val list = ArrayList<Any>()
    /**
     * Picture-book records only, in the same order as list but without the headers, so an index
     * into it counts books and not rows.
     */
    private val books = ArrayList<MyPictureBook>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val userInfo = PreferenceUtil.userInfo
        // Read once here and captured by the tab listener below, so tab switches reuse this value.
        // A null token becomes the text "null" through Kotlin's nullable toString.
        val token = userInfo?.token.toString()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)


        // Tab positions 0, 1 and 2 here must match the when branches in the listener and in
        // onResume.
        findViewById<CommonTabLayout>(R.id.bottomBar).setTabData(
                arrayListOf(
                        TextTabEntity(resources.getString(R.string.painting)),
                        TextTabEntity(resources.getString(R.string.production)),
                        TextTabEntity(resources.getString(R.string.song))
                )
        )


        findViewById<CommonTabLayout>(R.id.bottomBar).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                when (position) {
                    0 -> {
                        loadPictureBookData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryPictureBook)
                    }
                    1 -> {
                        loadProductListData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryProduct)
                    }
                    2 -> {
                        loadHistoryMusicListData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryMusic)
                    }
                }
            }

            // Reselecting the current tab reloads it exactly as a first selection does, so a tap
            // on the active tab refreshes it.
            override fun onTabReselect(position: Int) {
                when (position) {
                    0 -> {
                        loadPictureBookData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryPictureBook)
                    }
                    1 -> {
                        loadProductListData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryProduct)
                    }
                    2 -> {
                        loadHistoryMusicListData(token)
                        findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryMusic)
                    }
                }

            }
        })
        historyPictureBookAdapter.setOnItemCallback {
            // Searching books rather than list gives the position among records alone. With groups
            // [t1, a, b] and [t2, c], tapping c gives 2 instead of its row 4. lastIndexOf matches
            // by equals, so with equal records the last one wins.
            val index = books.lastIndexOf(it)
            startActivity(Intent(this, PictureBookDetailActivity::class.java)
                    .putExtra("key_picture_book_id", it.pictureBookId)
                    .putExtra("key_cid", it.classId).putExtra("key_book_index", index)
                    )
        }

        productsListAdapter.setOnItemCallback {
            startActivity(Intent(this, ProductDetailActivity::class.java)
                    .putExtra("key_pid", it.productId))
        }

        historyListMusicAdapter.setOnItemCallback {
            MediaPlayActivity.startSingleMediaPlay(this, it)
        }
    }

    /**
     * Runs after onCreate and again on each return to this screen, for example back from a detail
     * page. The current tab is reloaded each time, so the history shown includes anything viewed
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()
        // Reads userInfo again here, not the token captured in onCreate.
        val token = userInfo?.token.toString()
        // The empty-message text is set right after the request starts, so it is already in place
        // when the result decides whether to show it.
        when (findViewById<CommonTabLayout>(R.id.bottomBar).currentTab) {
            0 -> {
                loadPictureBookData(token)
                findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryPictureBook)
            }
            1 -> {
                loadProductListData(token)
                findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryProduct)
            }
            2 -> {
                loadHistoryMusicListData(token)
                findViewById<TextView>(R.id.noMessage).text = resources.getText(R.string.noHistoryMusic)
            }
        }
    }

    private fun loadPictureBookData(token: String) {
        // The interlude is shown on subscribe and dismissed in onNext or onError.
        ServiceManager.pictureBookService.getHistoryPictureBooks(token).bindThreadAndLifeCycle(this).doOnSubscribe {
            interlude.show(supportFragmentManager)
        }.subscribeBy(
                onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) interlude.dismiss()
                    // The tab shows its own rows, not those of the tab before it.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = historyPictureBookAdapter
                    toast(it.message)
                },
                onNext = {
                    if (interlude.isShowing) interlude.dismiss()
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = historyPictureBookAdapter
                    if (it.returnValue != 1) {
                        // Any return value other than 1 empties the adapter, so rows from an
                        // earlier load of this tab are not left on screen.
                        historyPictureBookAdapter.setData(arrayListOf())
                        historyPictureBookAdapter.notifyDataSetChanged()
                        // Only code 7 hides the list. Other failure codes leave its visibility as
                        // it was and show only the message over an empty adapter.
                        if (it.returnValue == 7) {
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.noMessage).visibility = View.VISIBLE
                    }
                    it.handleResult { data ->
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noMessage).visibility = View.GONE
                        // This fills the list and books fields, and list is then passed as the
                        // adapter's data. A later reload clears and refills that same list.
                        changePictureBookListType(data)
                        historyPictureBookAdapter.setData(list)
                        historyPictureBookAdapter.notifyDataSetChanged()
                    }
                }
        )
    }

    /**
     * Same flow as loadPictureBookData, but the rows come back as a fresh list, and no books index
     * is kept because product taps send only productId.
     */
    private fun loadProductListData(token: String) {
        ServiceManager.productService.getHistoryProducts(token).bindThreadAndLifeCycle(this).doOnSubscribe {
            interlude.show(supportFragmentManager)
        }.subscribeBy(
                onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) interlude.dismiss()
                    // The tab shows its own rows, not those of the tab before it.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = productsListAdapter
                    toast(it.message)
                },
                onNext = {
                    if (interlude.isShowing) interlude.dismiss()
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = productsListAdapter
                    if (it.returnValue != 1) {
                        // An empty list here is the same failure-path reset as for picture books.
                        // Only code 7 hides the list, as below.
                        productsListAdapter.setData(arrayListOf())
                        productsListAdapter.notifyDataSetChanged()
                        if (it.returnValue == 7) {
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.noMessage).visibility = View.VISIBLE
                    }
                    it.handleResult { data ->
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noMessage).visibility = View.GONE
                        productsListAdapter.setData(changeOtherProductListType(data))
                        productsListAdapter.notifyDataSetChanged()
                    }
                }
        )
    }

    /**
     * Same flow again for music. Taps hand the record straight to MediaPlayActivity, so no index
     * list is needed.
     */
    private fun loadHistoryMusicListData(token: String) {
        ServiceManager.moErDuoService.getHistoryMusicList(token).bindThreadAndLifeCycle(this).doOnSubscribe {
            interlude.show(supportFragmentManager)
        }.subscribeBy(
                onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) interlude.dismiss()
                    // The tab shows its own rows, not those of the tab before it.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = historyListMusicAdapter
                    toast(it.message)
                },
                onNext = {
                    if (interlude.isShowing) interlude.dismiss()
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = historyListMusicAdapter
                    if (it.returnValue != 1) {
                        // Unlike the other two tabs, the music adapter is reset with null and not
                        // an empty list.
                        historyListMusicAdapter.setData(null)
                        historyListMusicAdapter.notifyDataSetChanged()
                        if (it.returnValue == 7) {
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.noMessage).visibility = View.VISIBLE
                    }
                    it.handleResult { data ->
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noMessage).visibility = View.GONE
                        historyListMusicAdapter.setData(changeMusicListType(data))
                        historyListMusicAdapter.notifyDataSetChanged()
                    }
                }
        )

    }

    /**
     * Rebuilds the list and books fields in place and returns nothing. For groups [t1: a, b] and
     * [t2: c], list becomes [t1, a, b, t2, c] and books becomes [a, b, c]. A null input leaves
     * both empty.
     */
    fun changePictureBookListType(data: List<HistoryPictureBookResp>?) {
        // Both fields are cleared together so that indices in books stay in step with the records
        // in list after each reload.
        list.clear()
        books.clear()
        data?.let {
            for (group in it) {
                // The group's createTime goes in as its own row right before that group's records.
                // The adapter receives both kinds of row in one List<Any>.
                list.add(group.createTime)
                for (record in group.historyRecordList) {
                    list.add(record)
                    books.add(record)
                }

            }
        }
    }

    /**
     * Same flattening as the picture-book version, but into a new local list that is returned. No
     * field is touched, so repeated loads do not pile up rows. For example, one group with 3
     * records yields 4 rows, and null yields an empty list.
     */
    fun changeOtherProductListType(data: List<GetHistoryProductsReturnInfo>?): ArrayList<Any> {
        val list = arrayListOf<Any>()
        data?.let {
            for (group in it) {
                list.add(group.createTime)
                for (record in group.historyRecordList) {
                    list.add(record)
                }

            }
        }
        return list
    }

    /**
     * Flattens music history the same way, time row first and then that group's records, into a
     * new list. Null data gives an empty list.
     */
    fun changeMusicListType(data: List<GetHistoryMusicListReturnInfo>?): ArrayList<Any> {
        val list = arrayListOf<Any>()
        data?.let {
            for (group in it) {
                list.add(group.createTime)
                for (record in group.historyRecordList) {
                    list.add(record)
                }

            }
        }
        return list
    }
}
