/*
 * Shows all comments for one product in a vertical list. onCreate reads the product id, attaches
 * the adapter and an inflated empty view, then loads once. loadCommentList fetches with the stored
 * token and replaces the adapter's data with the result.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View

import im.lepu.babamu.R
import im.lepu.babamu.adapter.CommentListAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_comment_list.*

class CommentListActivity : BaseActivity() {

    var adapter = CommentListAdapter(null)
    lateinit var emptyView: View
    var pId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_list)
        pId = intent.getIntExtra("key_pid", -1)
        rvComment.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvComment.adapter = adapter
        // Inflated against rvComment but not attached, so it gets the list's layout params while
        // the adapter decides when to show it.
        emptyView =
                LayoutInflater.from(this).inflate(R.layout.empty_view, rvComment, false)
        adapter.emptyView = emptyView
        loadCommentList()
    }

    private fun loadCommentList() {
        // With no stored token no request is made and the list keeps its initial empty state. On a
        // network error, setNewData(null) clears any rows.
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            bindThreadAndLifeCycle(
                ServiceManager.productService.getProductComments(token, pId),
                this
            ).subscribeBy(onNext = { result ->
                result.handleResult { data ->
                    adapter.setNewData(data)
                    // The same empty view from onCreate is set again whenever a fetch returns zero
                    // comments.
                    if (data!!.isEmpty()) {
                        adapter.emptyView = emptyView
                    }
                }
            }, onError = {
                it.printStackTrace()
                adapter.setNewData(null)
            })
        }
    }
}
