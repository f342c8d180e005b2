/*
 * Shows the playlist screen and keeps it in step with the player. On each resume it fetches the
 * user's playlists, fills a two-column grid with the type-0 lists and wires the favourites button
 * to the type-1 list. It also rebuilds the in-memory download list from the download table,
 * dropping rows whose file is no longer in the getMoErDuoDir directory. Tapping the download item
 * copies that list into the music table and opens MediaPlayActivity. Player state events from
 * RxBus start or stop the top-bar animation and save the state name in default shared preferences,
 * which onResume reads back so the icon is right after returning.
 */
package im.lepu.babamu.view.moerduo

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.GridLayoutManager
import android.widget.ImageView

import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.R
import im.lepu.babamu.adapter.PlayListAdapter
import im.lepu.babamu.bean.Music
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.database
import im.lepu.babamu.util.getMoErDuoDir
import im.lepu.babamu.util.getPlayListSize
import im.lepu.babamu.util.toast
import im.lepu.babamu.util.TABLE_NAME_DOWNLOAD_MUSIC
import im.lepu.babamu.util.TABLE_NAME_MUSIC
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_mo_er_duo.*

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.startActivity

class MoErDuoActivity : BaseActivity() {

    var adapter = PlayListAdapter()

    /**
     * Filled only in onResume and read by the download click handler, so it holds the result of
     * the most recent resume.
     */
    val downloadList = mutableListOf<Music>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mo_er_duo)
        topBar.setOnRightClickCallback {
            startActivity(
                Intent(
                    this, MediaPlayActivity::class.java
                )
            )
        }
        playListRV.layoutManager = GridLayoutManager(this, 2)
        playListRV.adapter = adapter
        adapter.setOnItemClickCallback {
            toMediaPlayer(it.playListId, it.name)
        }

        downloadItemLayout.setOnClickListener {


            if (downloadList.isEmpty()) {
                toast("没有已下载的内容")
            } else {
                database.use {
                    // The music table is emptied first so that afterwards it holds only the
                    // downloaded songs, in downloadList order.
                    delete(TABLE_NAME_MUSIC)
                    downloadList.forEach {music->
                        insert(
                                TABLE_NAME_MUSIC,
                                "musicId" to music.musicId,
                                "name" to music.name,
                                "cover" to music.cover,
                                "file" to music.file,
                                "lyricFile" to music.lyricFile,
                                "isFavorite" to music.isFavorite
                        )
                    }
                }
                // The fixed ID and name travel as intent extras; the songs themselves are only in
                // the music table written above.
                startActivity(Intent(this,MediaPlayActivity::class.java)
                        .putExtra("PlayListID",4641)
                        .putExtra("PlayListName","我的下载")
                )
            }

        }
        //播放动画
        RxBus.toObservable().bindThread().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe {
            // Only MPPlayerStateEvent is handled; other bus events are ignored, and the
            // subscription ends at ON_DESTROY. Both branches save the state name, so the
            // preference always holds the latest state.
            if (it is MPPlayerStateEvent) {
                if (it.state == STATE.PLAYING) {
                    startAnim()
                    PreferenceManager.getDefaultSharedPreferences(this@MoErDuoActivity)
                        .edit().putString("MediaPlayerState", it.state.name).apply()
                } else {
                    stopAnim()
                    PreferenceManager.getDefaultSharedPreferences(this@MoErDuoActivity)
                        .edit().putString("MediaPlayerState", it.state.name).apply()
                }


            }


        }


    }

    //启动播放列表播放器
    fun toMediaPlayer(playListId: Int, name: String) {
        MediaPlayActivity.startListMediaPlay(this, playListId, name)
    }

    override fun onResume() {
        super.onResume()


        // Without stored user info, the request is sent with an empty token.
        ServiceManager.moErDuoService.getAllPlayList(PreferenceUtil.userInfo?.token ?: "")
            .bindThreadAndLifeCycle(this)
            .subscribeBy(
                onError = {
                    it.printStackTrace()
                    toast(it.message)
                },
                onComplete = {},
                onNext = {
                    val list = it.data
                    val favList = it.data?.firstOrNull { playList -> (playList.type == 1) }
                    if (favList != null) {
                        // The count and click listener are set only when the response contains a
                        // type-1 list. The login check runs at click time, not when the listener
                        // is attached.
                        favouriteButton.setCount(favList.musicCount ?: 0)
                        favouriteButton.setOnClickListener {
                            if (PreferenceUtil.userInfo == null) {
                                startActivity<LoginActivity>()
                            } else {
                                toMediaPlayer(favList.playListId, "我喜欢的")

                            }
                        }
                    }

                    adapter.data = list?.filter { pList -> pList.type == 0 }
                    adapter.notifyDataSetChanged()
                }
            )
        // Cleared before the query so that repeated resumes do not add the same songs twice.
        downloadList.clear()
        database.use {
            select(TABLE_NAME_DOWNLOAD_MUSIC).exec {
                //cursor处理
                while (moveToNext()) {
                    //解析类
                    val musicId = getInt(0)
                    val name = getString(1)
                    val cover = getString(2)
                    val file = getString(3)
                    val lyricFile = getString(4)
                    with(Music(musicId,name,cover,file,lyricFile)) {
                        // A song is kept only if its stored path exactly equals the path of a file
                        // in the directory. Otherwise its row is deleted while the cursor is still
                        // being read.
                        if (getMoErDuoDir().listFiles().firstOrNull {file->
                                    file.path == this.file }==null){
                            delete(TABLE_NAME_DOWNLOAD_MUSIC,"musicId = {id}",
                                    "id" to this.musicId)
                        }
                        else{
                            downloadList.add(this)
                        }
                    }
                }
                close()
                // The badge count is set after the loop, so it counts only songs whose files still
                // exist.
                downloadItemLayout.setCount(downloadList.size)
            }
        }


        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        // Matches the name of STATE.PLAYING saved by the bus handler. A missing key gives "", so
        // the animation is stopped.
        if (sp.getString("MediaPlayerState", "") == "PLAYING") {
            startAnim()
        } else {
            stopAnim()
        }



        // The right icon is shown only when getPlayListSize returns true.
        if (this.getPlayListSize()){
            topBar.showRightIconVisibility()
        }else{
            topBar.hideRightIconVisibility()
        }
    }

    /**
     * The play_music drawable is cast to AnimationDrawable, so that resource must be an animation
     * list.
     */
    private fun startAnim() {
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).start()
    }

    /**
     * The animation is stopped, then replaced by the static music_icon, so no frozen frame stays
     * visible.
     */
    private fun stopAnim() {
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).stop()
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.music_icon)

    }
}
