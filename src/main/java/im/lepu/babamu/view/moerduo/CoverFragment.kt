/*
 * Shows the current track's name and cover image, and turns a tap on the cover card into a request
 * to switch views. Once the view exists, it subscribes to the shared RxBus until ON_DESTROY. Each
 * MPCurrentMusicEvent fills the name text and loads the cover through Glide. A click on the card
 * publishes SwitchCoverEvent for another subscriber to act on.
 */
package im.lepu.babamu.view.moerduo

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.event.MPCurrentMusicEvent
import im.lepu.babamu.event.SwitchCoverEvent
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.requireView

class CoverFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        RxBus.toObservable()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe {
                // Only MPCurrentMusicEvent is handled, and every other event on the bus is
                // ignored.
                when (it) {
                    is MPCurrentMusicEvent -> {
                        requireView().findViewById<TextView>(R.id.nameTV).apply {
                            text = it.music.name
                        }
                        // GlideApp.with(this) ties the image request to this fragment's lifecycle.
                        GlideApp.with(this).load(it.music.cover)
                            .into(requireView().findViewById<ImageView?>(R.id.coverView))
                    }
                }
            }
        requireView().findViewById<CardView>(R.id.coverCard).setOnClickListener {
            RxBus.send(SwitchCoverEvent())
        }
    }
}
