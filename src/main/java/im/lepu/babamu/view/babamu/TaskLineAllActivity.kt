/*
 * Shows the current user's picture books as a path of points, and opens a book's detail screen
 * when an unlocked point is tapped. onCreate reads the user's level to pick the background and
 * loads the books once. After that it reloads them each time a RefreshPictureBookDetailEvent
 * arrives on RxBus. getPictureBooks fetches the user's books with the stored token, copies them
 * into the shared list and puts a new StoryPathView inside scroll_path_view. Tap handlers look up
 * list by the tapped index, so the list and the view must always be built from the same data.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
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
import im.lepu.babamu.view.widget.StoryPathView
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_picture_book_by_level.*

class TaskLineAllActivity : BaseActivity() {

    // One background per level, indexed by level - 1, repeating every eight levels.
    val resIds = intArrayOf(R.drawable.b1,R.drawable.b2,R.drawable.b3,R.drawable.b4,R.drawable.b5,R.drawable.b6,
            R.drawable.b7, R.drawable.b8)

    // Shared by the fetch callbacks and the tap handlers. A point's index must equal its book's
    // position here, or a tap opens the wrong book.
    var list: MutableList<PictureBookByLevel> = mutableListOf()
    // Holds 1 only until onCreate replaces it with the stored user's level. It picks the
    // background and is the level that loadPictureBookList requests.
    private var level: Int = 1
    private var downloadPics: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_picture_book_by_level)
        val userInfo = getUserInfo()
        // Must be set before the background is chosen below, because that choice depends on it.
        level = userInfo!!.level

        levelTopBar.setTitle("绘本闯关")

        // Picks the background by level: level 1 uses b1, level 9 b1 again.
        pll_book_by_level.background = resources.getDrawable(resIds[(level - 1) % 8])
        // First load. Every later load comes from the event subscription below.
        getPictureBooks()
        // The subscription is disposed at ON_DESTROY, so events after that start no fetch. Event
        // types other than RefreshPictureBookDetailEvent fall through the when and do nothing.
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe{
                    when(it){
                        is RefreshPictureBookDetailEvent -> {
                            getPictureBooks()
                        }
                    }
                }

    }


    private fun loadPictureBookList() {
        // If no user or token is stored, nothing is requested and the screen stays as it is.
        PreferenceUtil.getUserInfo()?.token?.let {
            ServiceManager.pictureBookService.getPictureBookByLevel(it, level)
                    .bindThreadAndLifeCycle(this).subscribeBy(
                        onError = { t -> t.printStackTrace() },
                        onNext = { res ->
                            res.handleResult {
                                // Replaces the list reference with the server's list, so the tap
                                // handler set up below reads these books.
                                list = it!!

                                if (list != null && list.size > 0) {
                                    val pathView = StoryPathView(this)
                                    pathView.setData(list)
                                    scroll_path_view.addView(pathView)
                                    // A true disable marks a locked point and only shows a toast.
                                    // Otherwise index selects the book in list.
                                    pathView.setOnPointClickListener { disable, index ->
                                        if (disable) {
                                            Toast.makeText(this, "尚未解锁该任务", Toast.LENGTH_SHORT).show()
                                        } else {
                                            // Ids are stored as strings in PictureBookByLevel and
                                            // parsed back to Int for the extras. The position is
                                            // also passed as key_book_index.
                                            startActivity(Intent(this, PictureBookDetailActivity::class.java)
                                                    .putExtra("key_picture_book_id", Integer.parseInt(list[index].pictureBookId))
                                                    .putExtra("key_cid", Integer.parseInt(list[index].classId))
                                                    .putExtra("key_book_index",index)
                                            )
                                        }
                                    }
                                }else{
                                    Toast.makeText(this, "暂无任务", Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    )
        }
    }

    private fun getPictureBooks() {
        // The same token rule applies: with no stored token there is no refresh.
        PreferenceUtil.getUserInfo()?.token?.let {
            ServiceManager.pictureBookService.getMyPictureBooks(it)
                    .bindThreadAndLifeCycle(this).subscribeBy(
                            onError = { t -> t.printStackTrace() },
                            onNext = { res ->
                                res.handleResult {

                                    // rebuilt from scratch on every refresh
                                    list.clear()
                                    // Turns each server item into one PictureBookByLevel,
                                    // converting its ids to strings and fixing the last two fields
                                    // to 0. For example, pictureBookId 12 is stored as "12" and
                                    // becomes 12 again when its point is tapped.
                                    for (i in 0 until it!!.size) {
                                        var bookByLevel = PictureBookByLevel(it[i].pictureBookId.toString(),
                                                it[i].title,
                                                it[i].cover,
                                                it[i].description,
                                                it[i].classId.toString(),
                                                it[i].unLockStatus,
                                                0,
                                                0)
                                        // Items are appended in server order, so item i, list
                                        // position i and path point i all refer to the same book.
                                        list.add(bookByLevel)

                                    }



                                    // An empty result drops the path view of an earlier load and
                                    // shows a toast.
                                    if (list != null && list.size > 0) {
                                        val pathView = StoryPathView(this)
                                        pathView.setData(list)
                                        // a ScrollView can host only one direct child
                                        scroll_path_view.removeAllViews()
                                        scroll_path_view.addView(pathView)
                                        // The handler reads list when the tap happens. Since list
                                        // is cleared and refilled in place, a tap reads whatever
                                        // the latest refresh stored.
                                        pathView.setOnPointClickListener { disable, index ->
                                            if (disable) {
                                                Toast.makeText(this, "尚未解锁该任务", Toast.LENGTH_SHORT).show()
                                            } else {
                                                startActivity(Intent(this, PictureBookDetailActivity::class.java)
                                                        .putExtra("key_picture_book_id", Integer.parseInt(list[index].pictureBookId))
                                                        .putExtra("key_cid", Integer.parseInt(list[index].classId))
                                                        .putExtra("key_book_index",index)
                                                )
                                            }
                                        }
                                    }else{
                                        // Clears the old points so that taps cannot reach books
                                        // missing from the now empty list.
                                        scroll_path_view.removeAllViews()
                                        Toast.makeText(this, "暂无任务", Toast.LENGTH_SHORT).show()
                                    }

                                }
                            }
                    )
        }
    }
}
