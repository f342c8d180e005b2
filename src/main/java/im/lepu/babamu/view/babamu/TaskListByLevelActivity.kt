/*
 * Shows a two-column grid of picture books for the level passed in the intent, over a background
 * picked by that level. onCreate sets up the views and a click handler that opens the detail
 * screen, then loads the list. A bus subscription reloads the list on each
 * RefreshPictureBookDetailEvent until the activity is destroyed. loadPictureBookList fetches the
 * level's books with the stored token and hands the result to the adapter.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.adapter.PictureBookListByLevelAdapter
import im.lepu.babamu.bean.PictureBookByLevel
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_task_list_by_level.*

class TaskListByLevelActivity : BaseActivity() {
    private var pictureBookListByLevelAdapter = PictureBookListByLevelAdapter(null)
    val resIds = intArrayOf(R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6,
            R.drawable.b7, R.drawable.b8)
    lateinit var emptyView: View
    private var level = 1
    private var list: MutableList<PictureBookByLevel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_list_by_level)
        // Without a "level" extra the screen falls back to level 1.
        level = intent.getIntExtra("level", 1)
        levelTopBar.setTitle("level" + level)
        // Backgrounds repeat every eight levels
        val pos = (level - 1) % 8
        // For example, level 9 gives (9 - 1) % 8 = 0, so it reuses the first drawable, like level
        // 1.
        pll_book_by_level.background = resources.getDrawable(resIds[pos])
        rvTaskListByLevel.layoutManager = GridLayoutManager(this, 2)
        rvTaskListByLevel.adapter = pictureBookListByLevelAdapter
        pictureBookListByLevelAdapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.data[position] as PictureBookByLevel
            startActivity(Intent(this@TaskListByLevelActivity, TaskPictureBookDetailActivity::class.java)
                    .putExtra("key_picture_book_id", item.pictureBookId.toInt())
                    .putExtra("key_cid", item.classId?.toInt() ?: 0)
                    .putExtra("key_book_index", position)
            )
        }
        // Passing the RecyclerView as parent with false gives layout params without attaching the
        // view.
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, rvTaskListByLevel, false)
        loadPictureBookList()
        // The binding disposes this subscription at ON_DESTROY, so later events do not reload a
        // finished screen.
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    when (it) {
                        is RefreshPictureBookDetailEvent -> loadPictureBookList()
                    }
                }
    }

    private fun loadPictureBookList() {
        // With no stored user or token, no request is made and the list keeps its current
        // contents.
        val token = PreferenceUtil.userInfo?.token ?: return
        ServiceManager.pictureBookService
                .getPictureBookByLevel(token, level)
                .bindThreadAndLifeCycle(this)
                .subscribeBy(onError = {
                    it.printStackTrace()
                }, onNext = {
                    it.handleResult { data ->
                        pictureBookListByLevelAdapter.setNewData(data)
                    }
                })
    }
}
