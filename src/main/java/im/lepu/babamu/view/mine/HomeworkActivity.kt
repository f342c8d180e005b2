/*
 * Shows the signed-in user's homework in two tabs, one per request type. Each tab change, each
 * reselect and each onResume fetch that type from homeworkService. A successful reply is flattened
 * by changeListType into the shared list of date labels and books, which the adapter shows. The
 * same pass also rebuilds homeworks and books. Tapping a book opens one of two detail screens,
 * chosen by its completion id.
 */
package im.lepu.babamu.view.mine

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.flyco.tablayout.listener.OnTabSelectListener

import im.lepu.babamu.R
import im.lepu.babamu.adapter.HomeworkAdapter
import im.lepu.babamu.bean.GetMyHomeworkListResp
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.PictureBook
import im.lepu.babamu.bean.TextTabEntity
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.babamu.PictureBookDetailActivity
import im.lepu.babamu.view.babamu.WorkDoneDetailActivity

import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_homework.*

class HomeworkActivity : BaseActivity() {
    val adapter = HomeworkAdapter()
    // Typed Any because it mixes date label strings with PictureBook rows, in server order.
    val list: ArrayList<Any> = arrayListOf()
    private val books = arrayListOf<MyPictureBook>()
    // Holds only the books, without labels, so a book's index here ignores header rows.
    private val homeworks = arrayListOf<PictureBook>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework)
        val userInfo = PreferenceUtil.getUserInfo()
        // If no user info is stored, the token becomes the string "null" and is still sent.
        val token = userInfo?.token.toString()
        bottomBar.setTabData(arrayListOf(TextTabEntity(resources.getString(R.string.undone))
                , TextTabEntity(resources.getString(R.string.done))))
        bottomBar.setOnTabSelectListener(object : OnTabSelectListener {
            // Reselecting the current tab also reloads it, so tapping it again works as a refresh;
            // the tab position is passed as the request type.
            override fun onTabReselect(position: Int) {
                loadData(token, position)
                if (position == 0) {
                    noMessage.text = resources.getText(R.string.noUndoneHomework)
                } else {
                    noMessage.text = resources.getText(R.string.noDoneHomework)
                }
            }

            override fun onTabSelect(position: Int) {
                loadData(token, position)
                if (position == 0) {
                    noMessage.text = resources.getText(R.string.noUndoneHomework)
                } else {
                    noMessage.text = resources.getText(R.string.noDoneHomework)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter.setOnItemCallback {
            // Searches homeworks, not list, so header rows don't count: for list [date, A, date,
            // B], B gets index 1. A book not found gives -1, and for equal books the last match
            // wins.
            val position=homeworks.lastIndexOf(it)
            // A zero completionId opens the book detail with its class and index; any other value
            // opens the finished-work detail by that id.
            if (it.completionId==0){
                startActivity(Intent(this,PictureBookDetailActivity::class.java)
                        .putExtra("key_picture_book_id",it.pictureBookId)
                        .putExtra("key_cid",it.classId)
                        .putExtra("key_book_index",position)
                )
            }else{
                startActivity(Intent(this,WorkDoneDetailActivity::class.java)
                        .putExtra("key_comid",it.completionId))
            }
        }
        recyclerView.adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        val userInfo = PreferenceUtil.getUserInfo()
        val token = userInfo?.token.toString()
        // Reloads whichever tab is current each time the screen returns to the front, for example
        // after a detail screen closes.
        when (bottomBar.currentTab) {
            0 -> {
                loadData(token, 0)
                noMessage.text = resources.getText(R.string.noUndoneHomework)
            }
            1 -> {
                loadData(token, 1)
                noMessage.text = resources.getText(R.string.noDoneHomework)
            }
        }
    }

    fun loadData(token: String, type: Int) {
        ServiceManager.homeworkService.getMyHomeworkList(token, type).bindThreadAndLifeCycle(this)
                .doOnSubscribe {
                    // The loading dialog opens when the request is subscribed to; each callback
                    // closes it only if it is still showing.
                    interlude.show(supportFragmentManager)
                }.subscribeBy(onError = {
                    it.printStackTrace()
                    if (interlude.isShowing){
                        interlude.dismiss()
                    }
                    // Both tabs share the list: the other tab's rows go.
                    adapter.setData(null)
                    adapter.notifyDataSetChanged()
                    toast(it.message)
                }, onNext = {
                    if (interlude.isShowing){
                        interlude.dismiss()
                    }
                    if (it.returnValue != 1) {
                        adapter.setData(null)
                        adapter.notifyDataSetChanged()
                        if (it.returnValue == 7) {
                            recyclerView.visibility = View.GONE
                            noMessage.visibility = View.VISIBLE
                        }
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        noMessage.visibility = View.GONE
                        // This must run before setData, because list is rebuilt in place and the
                        // adapter gets that same instance.
                        changeListType(it.data)
                        adapter.setData(list)
                        adapter.notifyDataSetChanged()
                    }
                })

    }

    // Adds each group's date label, followed by that group's books. For two groups with 2 and 1
    // books, list ends with 5 entries and homeworks with 3.
    private fun changeListType(data: List<GetMyHomeworkListResp>?) {
        var time: String?
        list.clear()
        books.clear()
        homeworks.clear()
        if (data != null) {
            for (item in data) {
                time = item.homeworkDate
                list.add(time)
                for (book in item.pictureBooks) {
                    list.add(book)
                    homeworks.add(book)
                    // Books in the group whose label equals this fixed literal get homeworkSign 1;
                    // books in all other groups get 2.
                    if (time == "今天") {
                        books.add(MyPictureBook(book.pictureBookId, book.title, book.description, book.cover, unLockStatus = 1
                                , homeworkSign = 1, classId = book.classId))
                    } else {
                        books.add(MyPictureBook(book.pictureBookId, book.title, book.description, book.cover, unLockStatus = 1
                                , homeworkSign = 2, classId = book.classId))
                    }

                }
            }
        }
    }
}
