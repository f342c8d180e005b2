/*
 * Shows one finished homework submission. onCreate reads the completion id from the intent, wires
 * the watch button and the horizontal product strip, and then starts the detail fetch. The network
 * result fills the cover, titles and top bar, and stores the picture book id and page list in
 * fields; the watch button reads those fields later. Until a fetch succeeds, bId stays -1, so
 * tapping watch does nothing. The strip shows at most five products, and the "more" link and item
 * taps open the list and detail screens.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.bumptech.glide.Glide

import im.lepu.babamu.R
import im.lepu.babamu.adapter.ListOfWorkAdapter
import im.lepu.babamu.bean.Page
import im.lepu.babamu.bean.Product
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_work_done_cover.*

import java.util.ArrayList

/**
 * 作业完成度类 —— 已完成
 */
class WorkDoneDetailActivity : BaseActivity() {

    /**
     * -1 means no id was passed, and then both getPictureBookDetail and read skip their work.
     */
    private var completeId = -1
    /**
     * Set only from the fetched detail, so the watch button opens the reader only after a
     * successful load.
     */
    var bId = -1
    private var products: ArrayList<Product> = arrayListOf()
    private var pages: ArrayList<Page> = arrayListOf()
    /**
     * Starts with no data; its items arrive through setNewData when the fetch returns.
     */
    private var listOfWorkAdapter = ListOfWorkAdapter(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_done_cover)
        completeId = intent.getIntExtra("key_comid", -1)
        initListener()

        rvProductList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The item is looked up in the adapter's current data, so taps follow the list setNewData
        // last gave, which is at most five items.
        listOfWorkAdapter.setOnItemClickListener { _, _, position ->
            val product = listOfWorkAdapter.data[position]

            startActivity(Intent(this, ProductDetailActivity::class.java).putExtra("key_pid", product.productId))
        }
        rvProductList.adapter = listOfWorkAdapter


        getPictureBookDetail()
    }

    private fun initListener() {
        ivWatch.setOnClickListener {
            if (bId != -1) {
                read(pages, bId)
            }

        }
    }

    private fun getPictureBookDetail() {
        if (completeId != -1) {
            // A missing user or token is sent as an empty string instead of skipping the call.
            bindThreadAndLifeCycle(ServiceManager.teacherService.getIsDoneHomeworkDetail(PreferenceUtil.getUserInfo()?.token
                    ?: "", completeId), this)
                    .subscribeBy(onError = {
                        it.printStackTrace()
                    }) {
                        it.handleResult {
                            it?.let {
                                Glide.with(this).load(it.cover).into(rivPictureBookCover)
                                tvTitle.text = it.title
                                tvSubTitle.text = it.description
                                picture_book_topBar.setTitle(it.title)
                                bId = it.pictureBookId

                                if (!it.products.isEmpty()) {

                                    rlBookDetailBottom.visibility = View.VISIBLE
                                    if (it.products.size > 5) {
                                        // With 8 products, this holds items 0 to 4 for the strip;
                                        // with 5 or fewer, the strip uses the response list
                                        // directly.
                                        products = ArrayList(it.products.subList(0, 5))
                                    }
                                    // The strip shows at most the first 5; "more" gets them all.
                                    listOfWorkAdapter.setNewData(if (it.products.size > 5) products else it.products)
                                    // From here on, products holds the full list, and the tvMore
                                    // listener reads it when tapped. The cast requires the
                                    // response list to be an ArrayList.
                                    this.products = it.products as ArrayList<Product>


                                    tvMore.setOnClickListener {
                                        toMorePage(products)
                                    }
                                }

                                // If the response has no pages, the field keeps its earlier list,
                                // which starts empty.
                                if (!it.pages.isEmpty()) {
                                    this.pages = it.pages as ArrayList<Page>
                                }
                            }
                        }
                    }
        }
    }

    /**
     * Same as followRead, plus the current title text as "key_title" and product type 1, so that
     * the reader plays the student's recordings.
     */
    private fun read(pageList: ArrayList<Page>, bID: Int) {
        if (completeId != -1) {
            // tvTitle.text is read at tap time, so it carries whatever title the fetch last set.
            startActivity(Intent(this, ReadPictureBookActivity::class.java).putParcelableArrayListExtra("key_page_list", pageList).putExtra("key_bid", bID)
                    .putExtra("key_teacher_book", 1).putExtra("key_title", tvTitle.text).putExtra("key_product_type", 1))
        }
    }

    private fun followRead(pageList: ArrayList<Page>, bID: Int) {
        if (completeId != -1) {
            startActivity(Intent(this, ReadPictureBookActivity::class.java).putParcelableArrayListExtra("key_page_list", pageList).putExtra("key_bid", bID)
                    .putExtra("key_teacher_book", 1))
        }
    }

    /**
     * Passes the given list as it is, so callers choose between the full list and the first five.
     */
    internal fun toMorePage(productList: ArrayList<Product>) {
        startActivity(Intent(this, ProductListActivity::class.java).putParcelableArrayListExtra("key_product_list", productList))
    }
}
