/*
 * Lists the products passed in by the caller and keeps their comment and like counts in step with
 * events published on RxBus. The list arrives as a parcelable extra and goes into the adapter. A
 * tap opens the product detail screen with that product's id. While the activity lives, each
 * comment, delete-comment, praise or unpraise event changes the matching products' counter by one,
 * and then the whole list is redrawn.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View

import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.R
import im.lepu.babamu.adapter.ListProductAdapter
import im.lepu.babamu.bean.Product
import im.lepu.babamu.event.CommentEvent
import im.lepu.babamu.event.DelCommentEvent
import im.lepu.babamu.event.PraiseEvent
import im.lepu.babamu.event.UnPraiseEvent
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.view.BaseActivity

import kotlinx.android.synthetic.main.activity_product_list.*

class ProductListActivity : BaseActivity() {
    // Holds the Product objects read from the intent; the RxBus handler edits their counters in
    // place.
    private var products: ArrayList<Product> = arrayListOf()
    private var listOfProductAdapter = ListProductAdapter(null)
    lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)

        products = intent.getParcelableArrayListExtra(BaseActivity.KEY_PRODUCT_LIST)

        rvProductList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvProductList.adapter = listOfProductAdapter
        listOfProductAdapter.setNewData(products)

        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, rvProductList, false)
        listOfProductAdapter.emptyView = emptyView


        // position is the adapter position, so the product is read from the adapter's own data.
        listOfProductAdapter.setOnItemClickListener { adapter, view, position ->
            val product = listOfProductAdapter.data[position]
            val intent = Intent(this@ProductListActivity, ProductDetailActivity::class.java)
            intent.putExtra("key_pid", product.productId)
            startActivity(intent)
        }

        // 成功点赞取消点赞评论后更新本页面数据
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    // Every product whose productId equals the event's pid is changed, so entries
                    // that share an id all move together. For example, a CommentEvent with pid 7
                    // raises a commentCount of 3 to 4 on each product with id 7. Events of other
                    // types change nothing.
                    when(it) {
                        is CommentEvent -> {
                            products.forEach { product -> if(product.productId == it.pid) product.commentCount = product.commentCount + 1 }
                        }
                        is DelCommentEvent -> {
                            products.forEach { product -> if(product.productId == it.pid) product.commentCount = product.commentCount - 1 }
                        }
                        is PraiseEvent -> {
                            products.forEach { product -> if(product.productId == it.pid) product.likeCount = product.likeCount + 1 }
                        }
                        is UnPraiseEvent -> {
                            products.forEach { product -> if(product.productId == it.pid) product.likeCount = product.likeCount - 1 }
                        }
                    }
                    // The redraw is posted to the main thread because the subscriber may run on
                    // whichever thread posted the event. It runs after every event, even one that
                    // matched no product.
                    runOnUiThread { listOfProductAdapter.notifyDataSetChanged() }
                }
    }
}
