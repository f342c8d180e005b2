/*
 * Shows the signed-in user's picture books in a two-column grid and opens a detail screen for a
 * tapped book. onCreate sets up the grid, the click handler and the empty view, then calls
 * loadPictureBookList. That method fetches the list with the stored token and passes the result to
 * the adapter through setNewData. Only a book whose unLockStatus equals 1 can be opened; any other
 * book shows a short toast instead.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.adapter.PictureBookActListAdapter
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_picture_book_act.*

class PictureBookListActivity : BaseActivity() {
    lateinit var emptyView: View
    // Created with null data; loadPictureBookList fills it only after the request succeeds.
    private var pictureBookActListAdapter = PictureBookActListAdapter(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_book_act)

        rvPictureBooks.layoutManager = GridLayoutManager(this, 2)
        rvPictureBooks.adapter = pictureBookActListAdapter
        pictureBookActListAdapter.setOnItemClickListener { adapter, view, position ->
            val intent = Intent(this@PictureBookListActivity, PictureBookDetailActivity::class.java)
            val book = adapter.data[position] as MyPictureBook
            // Any status other than 1 counts as locked, including values other than 0.
            if(book.unLockStatus == 1) {
                intent.putExtra("key_picture_book_id", book.pictureBookId)
                intent.putExtra("key_cid", book.classId)
                // position is the tapped item's position in the adapter's current list, sent on as
                // the book index.
                intent.putExtra("key_book_index", position)
                startActivity(intent)
            } else {
                Toast.makeText(this@PictureBookListActivity, "绘本未解锁", Toast.LENGTH_SHORT).show()
            }
        }

        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, rvPictureBooks, false)
        pictureBookActListAdapter.emptyView = emptyView

        loadPictureBookList()
    }

    private fun loadPictureBookList() {
        val userInfo = PreferenceUtil.getUserInfo()
        // If there is no stored user info or the token is null, nothing is requested and the
        // adapter keeps the data it already holds.
        userInfo?.run {
            val token = userInfo.token
            token?.let {
                ServiceManager.pictureBookService.getMyPictureBooks(token)
                        .bindThreadAndLifeCycle(this@PictureBookListActivity)
                        .subscribeBy({ it.printStackTrace() }) {
                            it.handleResult {
                                // setNewData replaces the whole list, so the click handler's
                                // position indexes this latest result.
                                pictureBookActListAdapter.setNewData(it)
                            }
                        }
            }

        }

    }
}
