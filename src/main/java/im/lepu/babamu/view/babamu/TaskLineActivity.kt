/*
 * Shows one level's picture books as a path of points and opens a book's detail screen when an
 * unlocked point is tapped. onCreate reads the level, picks a background and loads the list. It
 * reloads the list each time a RefreshPictureBookDetailEvent arrives on RxBus, until the activity
 * is destroyed. Each load fetches the level's books with the stored user token and then either
 * replaces the path view or clears it, so the list field matches what is on screen.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.Toast

import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.R
import im.lepu.babamu.bean.PictureBookByLevel
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ActionBar
import im.lepu.babamu.view.widget.StoryPathView
import im.lepu.babamu.view.widget.percentlayout.PercentLinearLayout

import io.reactivex.rxkotlin.subscribeBy

class TaskLineActivity : BaseActivity() {

    /**
     * Eight backgrounds, used in turn by level.
     */
    val resIds = intArrayOf(R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8)

    private var level = 1

    var list: List<PictureBookByLevel>? = ArrayList<PictureBookByLevel>()

    private var downloadPics = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_book_by_level)
        // A missing extra falls back to level 1, which gives the title "level1".
        level = intent.getIntExtra("level", 1)
        findViewById<ActionBar>(R.id.levelTopBar).setTitle("level$level")

        // Levels repeat the backgrounds every eight: level 1 gives index 0, level 8 gives 7, level
        // 9 gives 0 again. The index stays in 0..7 only for levels of 1 or more.
        val index = (level - 1) % 8
        val bookByLevelLayout = findViewById<PercentLinearLayout>(R.id.pll_book_by_level)
        bookByLevelLayout.background = resources.getDrawable(resIds[index])

        loadPictureBookList()

        //接收刷新绘本的事件，重新加载任务列表
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    // Other event types on the bus are ignored.
                    if (it is RefreshPictureBookDetailEvent) {
                        loadPictureBookList()
                    }
                }
    }

    private fun loadPictureBookList() {
        val userInfo = PreferenceUtil.getUserInfo()
        // If there is no stored user or no token, no request is made and the screen keeps whatever
        // it already shows.
        if (userInfo != null) {
            userInfo.token?.let {
                ServiceManager.pictureBookService.getPictureBookByLevel(it, level)
                        .bindThreadAndLifeCycle(this)
                        .subscribeBy(
                                onNext = {
                                    it.handleResult { data ->
                                        list = data!!

                                        // list was just assigned from data!!, so a null payload
                                        // throws before this check. An empty list goes to the else
                                        // branch.
                                        if (list != null && list!!.size > 0) {
                                            val storyPathView = StoryPathView(this@TaskLineActivity)
                                            storyPathView.setData(list!!)
                                            val pathLayout = findViewById<ScrollView>(R.id.scroll_path_view)
                                            // A ScrollView allows only one direct child, so the
                                            // old path view must be removed before the new one is
                                            // added.
                                            pathLayout.removeAllViews()
                                            pathLayout.addView(storyPathView)

                                            // index is used as an index into list, so it must be a
                                            // position in the data passed to setData.
                                            storyPathView.setOnPointClickListener { isLocked, index ->
                                                if (isLocked) {
                                                    Toast.makeText(this@TaskLineActivity, "尚未解锁该任务", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    // The ids are converted with toInt before they go
                                                    // into the extras. The index is passed along too, so
                                                    // the detail screen knows the book's position on
                                                    // this path.
                                                    startActivity(Intent(this@TaskLineActivity, PictureBookDetailActivity::class.java)
                                                            .putExtra("key_picture_book_id", list!![index].pictureBookId.toInt())
                                                            .putExtra("key_cid", list!![index].classId.toInt())
                                                            .putExtra("key_book_index", index))
                                                }
                                            }

                                        } else {
                                            // An empty result drops any earlier path view, whose
                                            // points index the list it replaced, and shows a toast.
                                            findViewById<ScrollView>(R.id.scroll_path_view).removeAllViews()
                                            Toast.makeText(this@TaskLineActivity, "暂无任务", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                                onError = {
                                    it.printStackTrace()
                                }
                        )
            }
        }
    }
}
