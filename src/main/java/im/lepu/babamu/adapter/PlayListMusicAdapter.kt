/*
 * Lists a fixed List<Music> by name and keeps one selected row index in selectedPos, which sets
 * each row's selected state. Clicking a name moves the selection to that row, redraws the old and
 * new rows, and reports the click position and track to onItemClickCallback.
 */
package im.lepu.babamu.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.lepu.babamu.R
import im.lepu.babamu.bean.Music

class PlayListMusicAdapter(val data: List<Music>, var selectedPos:Int = 0) : RecyclerView.Adapter<PlayListMusicAdapter.ViewHolder>() {

    var onItemClickCallback: ((Int, Music) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.play_list_music_item, parent, false))
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only the row at selectedPos is marked selected. Every other row is explicitly cleared,
        // so recycled views lose any stale highlight.
        holder.nameTV.isSelected = selectedPos == position
        holder.nameTV.text = data[position].name

        // refresh the previously and newly selected rows, then report the click
        holder.nameTV.setOnClickListener {
            // The order matters. For example, with selectedPos 2 and row 5 clicked, row 2 is
            // notified first and redraws unselected, then selectedPos becomes 5 and row 5 redraws
            // selected.
            notifyItemChanged(selectedPos)
            selectedPos = holder.layoutPosition
            notifyItemChanged(selectedPos)
            onItemClickCallback?.invoke(position, data[position])
        }


    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var nameTV: TextView = view.findViewById(R.id.musicNameTV)
    }

}
