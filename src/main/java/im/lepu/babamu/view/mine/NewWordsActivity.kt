/*
 * Shows the signed-in user's saved new words in a one-column list fetched from the user service
 * with the stored token. Tapping a row's play button either plays the word's audio in place or
 * opens the video screen. Long-pressing a row opens a popup, and tapping it deletes the word on
 * the server and reloads the list. One MediaPlayer field is shared by startPlayAudio, its
 * listeners, onPause and onDestroy. It is released and set to null after a clip ends or fails, and
 * is created again on the next play.
 */
package im.lepu.babamu.view.mine

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.adapter.MyWordListAdapter
import im.lepu.babamu.bean.DeleteNewWordReq
import im.lepu.babamu.bean.GetMyNewWordsReturnInfo
import im.lepu.babamu.bean.MarkNewWordReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.openPopupWindow
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.babamu.VideoPlayActivity
import im.lepu.babamu.view.widget.ListDecoration

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_new_words.*

import java.io.File
import java.io.IOException

class NewWordsActivity : BaseActivity() {

    /**
     * Created up front, but it becomes null once a clip completes or errors, so every later use
     * checks for null first.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    lateinit var adapter: MyWordListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_words)
        // A span count of 1 puts each word on its own full-width row.
        rvMyNewWords.layoutManager = GridLayoutManager(this, 1)
        // Starts with no items; loadWordList supplies them through setNewData.
        adapter = MyWordListAdapter(null)
        rvMyNewWords.addItemDecoration(ListDecoration(1, DisplayUtil.dip2px(this, 20f), true))
        rvMyNewWords.adapter = adapter
        adapter.setOnItemChildClickListener(object: BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The cast relies on every adapter item being a GetMyNewWordsReturnInfo, as loaded
                // by loadWordList.
                val data = adapter.data[position] as GetMyNewWordsReturnInfo
                when(view.id) {
                    R.id.ivPlay -> {
                        // Only fileType 0 plays here as audio. Any other value passes the same
                        // file string to VideoPlayActivity under the "videoUrl" key.
                        if (data.fileType == 0) {
                            startPlayAudio(data.file, null)
                        }else {
                            startActivity(Intent(this@NewWordsActivity, VideoPlayActivity::class.java)
                                    .putExtra("videoUrl", data.file))
                        }
                    }
                }
            }

        })
        adapter.setOnItemChildLongClickListener(object : BaseQuickAdapter.OnItemChildLongClickListener{
            override fun onItemChildLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int): Boolean {
                val data = adapter.data[position] as GetMyNewWordsReturnInfo
                when(view.id) {
                    R.id.new_word_layout -> {
                        // The popup is anchored to the screen's root view, and its whole content
                        // view acts as the delete button.
                        val popupWindow = openPopupWindow(this@NewWordsActivity, activity_new_word)
                        popupWindow.contentView.setOnClickListener {
                            // position is passed along, but deleteWord refreshes the whole list on
                            // success instead of removing that row.
                            deleteWord(data.newWordId, position)
                            popupWindow.dismiss()
                        }
                    }
                }
                // Returning true marks every child long-press as handled, including presses on
                // views other than new_word_layout.
                return true
            }

        })

        loadWordList()
    }

    internal fun loadWordList() {

        // Without a token no request is sent, and the list keeps whatever it already shows.
        if (PreferenceUtil.userInfo?.token  == null) {
            return
        }
        // bindThreadAndLifeCycle ties the request to this activity. Errors are only printed, and
        // the list stays unchanged.
        bindThreadAndLifeCycle(ServiceManager.userService.getMyNewWords(PreferenceUtil.userInfo!!.token!!), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            // 返回值 7 时显示空列表提示
                            if (it.returnValue==7){
                                rvMyNewWords.visibility = View.GONE
                                noMessage.visibility = View.VISIBLE
                            }
                            it.handleResult { list ->
                                rvMyNewWords.visibility = View.VISIBLE
                                noMessage.visibility = View.GONE
                                // setNewData replaces the whole data set, so a reload after a
                                // delete shows exactly the server's current list.
                                adapter.setNewData(list)
                            }
                        }
                )
    }

    /** 标记生词 **/
    private fun markWord(bubbleId: Int, position: Int) {
        // Same token guard as loadWordList: with no signed-in user nothing is sent.
        if (PreferenceUtil.userInfo?.token  == null) {
            return
        }
        bindThreadAndLifeCycle(
                ServiceManager.userService.markNewWord(MarkNewWordReq(
                        PreferenceUtil.userInfo?.token ?: "",
                        bubbleId)), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult {
                                // The success toast is the only visible result; the list is not
                                // reloaded and position is not read.
                                Toast.makeText(this@NewWordsActivity, "成功加入我的生词", Toast.LENGTH_SHORT).show()

                            }
                        }
                )
    }

    /** 删除生词 **/
    internal fun deleteWord(newWordId: Int, position: Int) {
        // With no token the delete is skipped silently, and the popup still closes.
        if (PreferenceUtil.userInfo?.token  == null) {
            return
        }
        bindThreadAndLifeCycle(
                ServiceManager.userService.deleteNewWord(DeleteNewWordReq(
                        PreferenceUtil.userInfo?.token ?: "",
                        newWordId)), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult {
                                Toast.makeText(this@NewWordsActivity, "成功从我的生词中删除", Toast.LENGTH_SHORT).show()
                                // Reloading after a successful delete keeps the rows in step with
                                // the server rather than with local positions.
                                loadWordList()
                            }

                        }
                )
    }

    /** 播放音频
     * @param url  音频url
     * @param file  音频文件
     * **/
    private fun startPlayAudio(url: String?, file: File?) {
        /***播放的时候 把其他播放的音频和视频 全部结束***/
        val intent = Intent()
        intent.action = "com.im.babamu.action.stopaudio"
        sendBroadcast(intent)
        // The previous clip's completion or error listener may have released and cleared the
        // player, so a fresh one is built here.
        if (mediaPlayer == null)
            mediaPlayer = MediaPlayer()
        // A clip that fails to prepare or play ends here too. Returning false from onError makes
        // MediaPlayer also call the completion listener. That listener finds the player already
        // null and does nothing.
        mediaPlayer!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
                return false
            }
        })
        // Returning false leaves every info event unhandled.
        mediaPlayer!!.setOnInfoListener(object: MediaPlayer.OnInfoListener{
            override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                return false
            }

        })

        // After a normal finish the player is released and cleared, so the next tap starts from a
        // new instance.
        mediaPlayer!!.setOnCompletionListener { mp ->
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying)
                    mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        }

        // Tapping play while a clip plays takes the else branch. It frees the old player and calls
        // this method once more, and the new player is not playing, so that second call sets the
        // source.
        if (!mediaPlayer!!.isPlaying) {
            try {
                if (url != null){
                    val uri = Uri.parse(url)
                    mediaPlayer!!.setDataSource(this, uri)
                } else {
                    // When url is null, file must be non-null; if both are null, the !! throws.
                    mediaPlayer!!.setDataSource(file!!.absolutePath)
                }
            } catch (e: IOException) {
                // A source that cannot be set ends the call without preparing, and the player
                // stays allocated for the next tap.
                e.printStackTrace()
                return
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
                return
            }

            try {
                // The source, possibly a network url, is prepared off the main thread; the clip
                // starts once it is ready.
                mediaPlayer!!.setOnPreparedListener { it.start() }
                mediaPlayer!!.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }

        } else {
            // The field is cleared before the recursive call, so that call's null check creates
            // the replacement player.
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            startPlayAudio(url, file)
        }
    }

    override fun onPause() {
        super.onPause()
        // A clip still loading is dropped too, so it does not start unseen.
        if (mediaPlayer != null) {
            // reset returns the player to its idle state without releasing it, so the next
            // startPlayAudio can set a new source on the same instance.
            mediaPlayer!!.reset()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe calls skip both steps when the completion or error listener has already released
        // the player and cleared the field.
        mediaPlayer?.reset()
        mediaPlayer?.release()
    }
}
