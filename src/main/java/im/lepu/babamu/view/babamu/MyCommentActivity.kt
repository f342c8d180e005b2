/*
 * Shows the user's own comment on a product as a one-item list and lets the user delete it.
 * onCreate reads the "key_prsp" list and the "key_pid" extra. loadMyComment and delComment both
 * read only element 0 of that list, so the list must hold at least one item. Tapping the title
 * bar's right action opens a confirmation dialog before delComment sends the delete request. On
 * success the screen shows a toast, sends a DelCommentEvent carrying pId on RxBus, and finishes.
 */
package im.lepu.babamu.view.babamu

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.adapter.CommentListAdapter
import im.lepu.babamu.bean.CommentDelReq
import im.lepu.babamu.bean.CommentListResp
import im.lepu.babamu.bean.ProductDetailResp
import im.lepu.babamu.event.DelCommentEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_my_comment.*

class MyCommentActivity : BaseActivity() {
    // Stays -1 when the intent has no "key_pid" extra. It is only forwarded in the
    // DelCommentEvent.
    var pId: Int = -1
    var adapter :CommentListAdapter = CommentListAdapter(null)
    lateinit var resp  : MutableList<ProductDetailResp>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_comment)
        // Must be set before loadMyComment runs at the end of onCreate, because both methods index
        // resp[0].
        resp = intent.getParcelableArrayListExtra("key_prsp")
        pId = intent.getIntExtra("key_pid",-1)
        commentBar.setOnRightTvClickCallback {
            // The negative button only dismisses the dialog, and only the positive button calls
            // delComment. Because the dialog is cancelable, it can also be closed without
            // deleting.
            AlertDialog.Builder(this@MyCommentActivity).setTitle("删除该评论？").setNegativeButton("取消",
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
                        delComment()
                    })
                    .setCancelable(true)
                    .show()
        }
        rvComment.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvComment.adapter = adapter
        loadMyComment()
    }

    /**
     * 加载我的评论
     */
    private fun loadMyComment() {
        var comments = mutableListOf<CommentListResp>()

        var body = resp[0].commentContent
        var time = resp[0].commentTime
        // The nickname comes from the saved user info rather than from resp. It falls back to an
        // empty string when no user is saved.
        var commenter = PreferenceUtil.getUserInfo()?.nickname ?: ""
        var  portrait = resp[0].commenterAvatar

        // Only content, time, nickname and avatar are set. Every other CommentListResp field keeps
        // its default.
        var comment = CommentListResp(content = body, commentTime = time, nickname = commenter, avatar = portrait)

        comments.add(comment)
        adapter.setNewData(comments)
    }

    internal fun delComment(){
        // With no token, nothing is sent and the screen stays open.
        val requestToken = PreferenceUtil.getUserInfo()?.token?: return
        val commentId = resp[0].commentId
        ServiceManager.productService.deleteProductComment(CommentDelReq(token = requestToken,commentId = commentId))
                .bindThreadAndLifeCycle(this)
                .subscribeBy (
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleNoDataResult{
                                // These steps run only inside the success block passed to
                                // handleNoDataResult. The event carries pId, and finish comes last
                                // to close the screen.
                                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                                RxBus.send(DelCommentEvent(pId))
                                finish()
                            }
                        }
                )
    }
}
