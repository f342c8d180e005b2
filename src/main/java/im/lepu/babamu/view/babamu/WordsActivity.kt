/*
 * Shows the words of one picture book in a single-column list, where each word can play its clip
 * and be added to or removed from the user's new-word list. onCreate reads the book id from the
 * intent, wires the adapter's child clicks and loads the list. Audio clips play through one
 * MediaPlayer field that is created when needed, and video clips open VideoPlayActivity. Mark and
 * unmark requests change the clicked row's isMark in place once handleResult passes on a result.
 * The player is reset on pause and released on destroy.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.adapter.WordListAdapter
import im.lepu.babamu.bean.DeleteNewWordReq
import im.lepu.babamu.bean.MarkNewWordReq
import im.lepu.babamu.bean.WordResp
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ListDecoration

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_words.*

import java.io.File
import java.io.IOException

class WordsActivity : BaseActivity() {

    /**
     * Stays -1 when the intent has no "key_bpid" extra, and is still sent to getBookWords as -1.
     */
    var bpId = -1
    lateinit var adapter: WordListAdapter
    /**
     * Nullable because the error and completion listeners release the player and clear this field;
     * startPlayAudio builds a new one whenever it finds null.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_words)
        bpId = intent.getIntExtra("key_bpid", -1)
        barWords.setOnRightClickCallback {
            onBackPressed()
        }
        // A GridLayoutManager with a span count of 1 lays the items out as a single vertical
        // column.
        rvWords.layoutManager = GridLayoutManager(this, 1)
        adapter = WordListAdapter(null)
        rvWords.addItemDecoration(ListDecoration(1, DisplayUtil.dip2px(this, 20f), true))
        rvWords.adapter = adapter
        // position indexes the adapter's data. On ivPlay, fileType 0 plays audio in place and any
        // other value opens VideoPlayActivity with the file URL. On tvFunc, isMark 1 means the
        // word is already marked, so the click unmarks it; any other value marks it.
        adapter.setOnItemChildClickListener { baseAdapter, v, position ->
            val item = baseAdapter!!.getData()!![position] as WordResp
            if (v!!.id == R.id.ivPlay) {
                // play
                if (item.fileType == 0) {
                    startPlayAudio(item.file, null)
                } else {
                    startActivity(Intent(this, VideoPlayActivity::class.java).putExtra("videoUrl", item.file))
                }
            } else if (v.id == R.id.tvFunc) {
                // mark
                if (item.isMark == 1) {
                    deleteWord(item.bubbleId, position)
                } else {
                    markWord(item.bubbleId, position)
                }
            }
        }
        // Inflated against rvWords without attaching it, so it takes the list's layout params; the
        // adapter shows it while the data is empty.
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, rvWords, false)
        adapter.emptyView = emptyView
        loadWordList()
    }

    private fun loadWordList() {
        // With no user or no token, no request is made and the list keeps showing the empty view.
        if (PreferenceUtil.getUserInfo() == null || PreferenceUtil.getUserInfo()?.token == null)
            return
        bindThreadAndLifeCycle(ServiceManager.pictureBookService.getBookWords(PreferenceUtil.getUserInfo()!!.token!!, bpId), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult { result ->
                                adapter.setNewData(result)
                            }
                        }
                )
    }

    /**
     * position is captured at click time, and the row at that index is updated when the response
     * arrives.
     */
    private fun markWord(bubbleId: Int, position: Int) {
        if (PreferenceUtil.getUserInfo() == null || PreferenceUtil.getUserInfo()?.token == null)
            return
        bindThreadAndLifeCycle(ServiceManager.userService.markNewWord(MarkNewWordReq(PreferenceUtil.getUserInfo()?.token
                ?: "", bubbleId)), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult {
                                Toast.makeText(this, "成功加入我的生词", Toast.LENGTH_SHORT).show()
                                // Only the flag changes, and notifyItemChanged redraws just that
                                // row so its tvFunc shows the new state.
                                adapter.data[position].isMark = 1
                                adapter.notifyItemChanged(position)
                            }
                        }
                )
    }

    private fun deleteWord(bubbleId: Int, position: Int) {
        if (PreferenceUtil.getUserInfo() == null || PreferenceUtil.getUserInfo()?.token == null)
            return
        bindThreadAndLifeCycle(ServiceManager.userService.deleteNewWord(DeleteNewWordReq(PreferenceUtil.getUserInfo()?.token
                ?: "", bubbleId)), this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult {
                                Toast.makeText(this, "成功从我的生词中删除", Toast.LENGTH_SHORT).show()
                                adapter.data[position].isMark = 0
                                adapter.notifyItemChanged(position)
                            }
                        }
                )
    }

    /**
     * Plays url when it is non-null; otherwise file must be non-null, because its path is used.
     */
    private fun startPlayAudio(url: String?, file: File?) {
        val intent = Intent()
        // Broadcasts a stop action so other listeners can stop their audio before this clip
        // starts.
        intent.action = "com.im.babamu.action.stopaudio"
        sendBroadcast(intent)
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }
        // Returning false makes MediaPlayer call the completion listener as well, which finds the
        // field already null and does nothing.
        mediaPlayer!!.setOnErrorListener { mp, what, extra ->
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
            }
            false
        }
        mediaPlayer!!.setOnInfoListener(MediaPlayer.OnInfoListener { mp, what, extra -> false })
        // Releasing here means the next play always starts with a fresh player.
        mediaPlayer!!.setOnCompletionListener {
            // 播放完毕
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.reset()
                }
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        }
        // If a clip is still playing, the else branch releases the player and calls this method
        // again. The new player is not playing, so the recursion stops after one level.
        if (!mediaPlayer!!.isPlaying) {
            try {
                // A player still loading an earlier clip goes back to idle first.
                mediaPlayer!!.reset()
                if (url == null) {
                    mediaPlayer!!.setDataSource(file!!.absolutePath)
                } else {
                    val uri = Uri.parse(url)
                    mediaPlayer!!.setDataSource(this, uri)
                }
                // The clip loads off the main thread and starts once it is ready; a failed load
                // comes to the error listener, which releases the player.
                mediaPlayer!!.setOnPreparedListener { it.start() }
                mediaPlayer!!.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }

        } else {
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            startPlayAudio(url, file)
        }
    }


    override fun onPause() {
        super.onPause()
        mediaPlayer?.let {
            // reset() returns the player to idle, so the same instance can take a new data source
            // on the next play; a clip still loading is dropped too, so it does not start unseen.
            it.reset()
        }
    }

    /**
     * reset then release frees the native player. The field is left set to the released instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.reset()
        mediaPlayer?.release()
    }
}
