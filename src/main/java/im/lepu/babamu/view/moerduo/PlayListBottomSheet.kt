/*
 * Shows a bottom sheet that lists every saved song, marks the one currently playing and lets the
 * user switch the stored play mode. onViewCreated reads the music table and the current-play
 * table, builds a PlayListMusicAdapter from them and hands it the callback set on this fragment.
 * initPlayMode updates the mode label and icon from the value kept in MoErDuoPreference.
 */
package im.lepu.babamu.view.moerduo

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import im.lepu.babamu.R
import im.lepu.babamu.adapter.PlayListMusicAdapter
import im.lepu.babamu.bean.Music
import im.lepu.babamu.util.getDatabase
import im.lepu.babamu.util.requireView
import im.lepu.babamu.util.TABLE_NAME_CURRENT_PLAY
import im.lepu.babamu.util.TABLE_NAME_MUSIC

import org.jetbrains.anko.db.select

class PlayListBottomSheet : BottomSheetDialogFragment() {

    /**
     * The setter is renamed on the JVM so it does not clash with setOnItemClickCallback below. The
     * callback is copied into the adapter in onViewCreated, so it only reaches item clicks if set
     * before the view is created.
     */
    @set:JvmName("assignOnItemClickCallback")
    var onItemClickCallback: ((position: Int, currentPlay: Music) -> Unit)? = null
    fun setOnItemClickCallback(callback: (position: Int, currentPlay: Music) -> Unit) { onItemClickCallback = callback }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_play_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.playListMusicRV).run {
            layoutManager = LinearLayoutManager(view.context)
        }
        val playList = mutableListOf<Music>()
        var currentMusic: Music? = null
        // Without an activity or a database the list stays empty and no song is marked current.
        activity?.let {
            it.getDatabase()?.use {
                // The column order here matches the Music constructor arguments read by index
                // below.
                select(TABLE_NAME_MUSIC, "musicId", "name", "cover", "file", "lyricFile", "isFavorite")
                    .exec {
                        while (moveToNext()) {
                            val id = getInt(0)
                            val name = getString(1)
                            val cover = getString(2)
                            val file = getString(3)
                            val lyricFile = getString(4)
                            val isFavorite = getInt(5)
                            playList.add(Music(id, name, cover, file, lyricFile, isFavorite))
                        }
                        close()
                    }

                select(TABLE_NAME_CURRENT_PLAY)
                    .exec {
                        // no row until a song has played: no current song then
                        if (!moveToFirst()) return@exec
                        // Only the first row is read, taken to hold the same six columns in the
                        // order read above.
                        val id = getInt(0)
                        val name = getString(1)
                        val cover = getString(2)
                        val file = getString(3)
                        val lyricFile = getString(4)
                        val isFavorite = getInt(5)
                        currentMusic = Music(id, name, cover, file, lyricFile, isFavorite)
                        close()
                    }
            }
        }
        val preference = MoErDuoPreference.get(context!!)
        requireView().findViewById<LinearLayout>(R.id.playModeLayout).setOnClickListener {
            var playMode = preference.playMode
            // Toggles between the two modes; any other stored value, such as the default 0,
            // becomes PLAY_MODE_ONE.
            if (playMode == PLAY_MODE_ONE) playMode = PLAY_MODE_CYCLING
            else playMode = PLAY_MODE_ONE
            preference.playMode = playMode
            initPlayMode(playMode)
        }
        initPlayMode(preference.playMode)

        // For example, 12 songs show "  (12首)".
        requireView().findViewById<TextView>(R.id.playListCountTV).text =
            "  (${playList.size}首)"

        // indexOf gives -1 when there is no current song or no equal entry in the list.
        val adapter = PlayListMusicAdapter(playList, playList.indexOf(currentMusic))
        adapter.onItemClickCallback = this.onItemClickCallback
        requireView().findViewById<RecyclerView>(R.id.playListMusicRV).adapter = adapter
    }

    private fun initPlayMode(playMode: Int) {
        // Values other than the two mode codes leave the label and icon as the layout set them.
        when (playMode) {
            PLAY_MODE_ONE -> {
                requireView().findViewById<TextView>(R.id.playModeTV).text = "单曲循环"
                requireView().findViewById<ImageView>(R.id.playModeIV)
                    .setImageResource(R.drawable.dqxh_icon)
            }
            PLAY_MODE_CYCLING -> {
                requireView().findViewById<TextView>(R.id.playModeTV).text = "列表循环"
                requireView().findViewById<ImageView>(R.id.playModeIV)
                    .setImageResource(R.drawable.lbxh_icon)
            }
        }
    }

}
