/*
 * Lets a signed-in user write a comment on one product and submit it. onCreate reads the product
 * id from the intent, keeps a live character counter, and wires the bar's right-hand action to
 * check the trimmed text and then call comment. comment posts the request and, on success,
 * broadcasts a CommentEvent through RxBus and closes the screen.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.bean.CommentProductReq
import im.lepu.babamu.event.CommentEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_comment.*

class CommentActivity : BaseActivity() {

    // Stays -1 when the intent has no "key_pid" extra, and that value is sent unchanged in the
    // request.
    var pId = -1
    val num = 150

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        pId = intent.getIntExtra("key_pid", -1)
        commentBar.setOnRightTvClickCallback {
            if (!TextUtils.isEmpty(editComment.text.toString().trim())) {
                // The limit is checked on the trimmed text, while the counter counts raw text, so
                // 150 letters with surrounding spaces still pass. Empty or whitespace-only input
                // does nothing and shows no message.
                if (editComment.text.toString().trim().length <= num) {
                    comment(editComment.text.toString().trim())
                } else {
                    Toast.makeText(this, "评论内容不得超过150字", Toast.LENGTH_SHORT).show()
                }
            }
        }
        editComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    sum.text = "${s.length}/$num"
                    // Because start is where the edit began, this toast shows on nearly every edit
                    // while the text is over the limit.
                    if (s.length > num && s.length > start) {
                        Toast.makeText(this@CommentActivity, "字数超过限制",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    private fun comment(content: String) {
        // No request is made when no user or token is stored. Errors are only printed, so the
        // screen stays open with the text kept.
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            bindThreadAndLifeCycle(
                ServiceManager.productService
                    .commentProduct(CommentProductReq(token, pId, content)),
                this
            ).subscribeBy(onNext = { result ->
                result.handleNoDataResult {
                    Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show()
                    // The event goes out before the screen closes, so listeners get both the
                    // product id and the posted text.
                    RxBus.send(CommentEvent(pId, content))
                    onBackPressed()
                }
            }, onError = {
                it.printStackTrace()
            })
        }
    }
}
