/*
 * Lists the signed-in user's products in a vertical list, grouped under creation-time headers.
 * Tapping an item opens its detail screen, and a long press asks for confirmation before deleting
 * it. Loading happens in onResume, so the list refreshes each time the screen comes back to the
 * front, and a successful delete reloads it too. Both network calls show the interlude dialog on
 * subscribe and dismiss it on a result or an error.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.adapter.MyProductsListAdapter
import im.lepu.babamu.bean.DeleteProductReq
import im.lepu.babamu.bean.getMyProductsReturnInfo
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.openPopupWindow
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.babamu.ProductDetailActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_show.*

class ShowActivity : BaseActivity() {
    val adapter = MyProductsListAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show)
        // Read once here and captured by the delete callback, while onResume reads the token again
        // on every load.
        val token = PreferenceUtil.getUserInfo()?.token.toString()
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter.setOnItemCallback {
            startActivity(
                Intent(
                    this,
                    ProductDetailActivity::class.java
                ).putExtra("key_pid", it.productId)
            )
        }

        adapter.setOnLongItemCallback {
//            唤起确认delete窗口
            val deletePopupWindow = openPopupWindow(activity_show)
            // The id is captured for each long press, so the popup deletes the item that was
            // pressed.
            val deleteId = it.productId
//            confirm
            deletePopupWindow.contentView.setOnClickListener({
                deleteProduct(token, deleteId)
                deletePopupWindow.dismiss()
            })
            true
        }
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the list after returning from the detail screen.
        loadData(getUserInfo()?.token.toString())
    }

    fun loadData(token: String) {
        ServiceManager.productService
            .getMyProducts(token)
            .bindThreadAndLifeCycle(this)
            .doOnSubscribe {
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
                    run {
                        if (interlude.isShowing) {
                            interlude.dismiss()
                        }
                        recyclerView.adapter = adapter
                        // Any returnValue other than 1 empties the list. A value of 7 also hides
                        // the list and shows the noMessage view.
                        if (it.returnValue != 1) {
                            adapter.setData(null)
                            if (it.returnValue == 7) {
                                recyclerView.visibility = View.GONE
                                noMessage.visibility = View.VISIBLE
                            }
                        }
                        // The block restores list visibility, so a successful load after an empty
                        // one shows the list again.
                        it.handleResult {
                            recyclerView.visibility = View.VISIBLE
                            noMessage.visibility = View.GONE
                            adapter.setData(changeListType(it))
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            )

    }

    fun deleteProduct(token: String, deleteId: Int) {

        ServiceManager.productService
            .deleteProduct(DeleteProductReq(token, deleteId))
            .bindThreadAndLifeCycle(this)
            .doOnSubscribe {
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
                    run {
                        if (interlude.isShowing) {
                            interlude.dismiss()
                        }
                        // On success the list is reloaded with the token captured in onCreate.
                        it.handleNoDataResult {
                            Toast.makeText(this, R.string.delSuccess, Toast.LENGTH_SHORT).show()
                            loadData(token)
                        }
                    }
                }
            )
    }

    // Flattens the groups into one mixed list of header and item entries. Each group adds its
    // createTime followed by its products, so groups with 2 and 1 products give 5 entries: time,
    // product, product, time, product. Null data gives an empty list.
    fun changeListType(data: List<getMyProductsReturnInfo>?): java.util.ArrayList<Any> {
        val list = java.util.ArrayList<Any>()
        data?.forEach {
            list.add(it.createTime)
            it.productList.forEach { product ->
                list.add(product)
            }
        }
        return list
    }
}
