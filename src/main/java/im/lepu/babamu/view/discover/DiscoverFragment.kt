package im.lepu.babamu.view.discover

import android.arch.lifecycle.Lifecycle
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.githang.statusbar.StatusBarCompat
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.R
import im.lepu.babamu.bean.Contacts
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.FRIEND_TYPE_GROUP
import im.lepu.babamu.util.FRIEND_TYPE_PRIVATE
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.TABLE_NAME_FRIEND
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.getDatabase
import im.lepu.babamu.util.getPlayListSize
import im.lepu.babamu.view.BaseFragment
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.mine.PointsActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.fragment_discover.*

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.support.v4.startActivity

class DiscoverFragment : BaseFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(activity, Color.WHITE)
        super.onViewCreated(view, savedInstanceState)
        val types = arrayOf(Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP)
        RongIM.getInstance().setOnReceiveUnreadCountChangedListener(object : RongIM.OnReceiveUnreadCountChangedListener {
            override fun onMessageIncreased(count: Int) {
                if (count > 0) {
                    val tipsLayout = this@DiscoverFragment.view?.findViewById<FrameLayout>(R.id.tipsLayout)
                    tipsLayout?.visibility = View.VISIBLE
                } else {
                    val tipsLayout = this@DiscoverFragment.view?.findViewById<FrameLayout>(R.id.tipsLayout)
                    tipsLayout?.visibility = View.GONE
                }
            }
        }, *types)

        imLayout.setOnClickListener {
            if (PreferenceUtil.userInfo == null) {
                startActivity<LoginActivity>()
            } else {
                val map = HashMap<String, Boolean>()
                map[Conversation.ConversationType.PRIVATE.getName()] = false
                map[Conversation.ConversationType.GROUP.getName()] = false
                map[Conversation.ConversationType.DISCUSSION.getName()] = false
                map[Conversation.ConversationType.SYSTEM.getName()] = false
                RongIM.getInstance().startConversationList(context, map)
            }
        }

        txlLayout.setOnClickListener {
            if (PreferenceUtil.userInfo == null) {
                startActivity<LoginActivity>()
            } else {
                startActivity<ContactsActivity>()
            }
        }

        jfscLayout.setOnClickListener {
            if (PreferenceUtil.userInfo == null) {
                startActivity<LoginActivity>()
            } else {
                startActivity<PointsActivity>()
            }
        }

        topBar.setOnRightClickCallback {
            startActivity<MediaPlayActivity>()
        }

        RxBus.toObservable().bindThread().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is MPPlayerStateEvent) {
                        if (it.state == STATE.PLAYING) {
                            startAnim()
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MediaPlayerState", it.state.name).apply()
                        } else {
                            stopAnim()
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MediaPlayerState", it.state.name).apply()
                        }
                    }
                }

    }

    override fun onResume() {
        super.onResume()
        val token = PreferenceUtil.userInfo?.token
        if (token != null) {
            ServiceManager.friendService.isHaveNewFriend(token).bindThreadAndLifeCycle(this)
                    .subscribe({
                        it.handleResult {
                            if (it == 1) {
                                contactTipsView.visibility = View.VISIBLE
                            } else {
                                contactTipsView.visibility = View.GONE
                            }
                        }
                    }, { it.printStackTrace() })
        }

        if (activity != null) {
            if (activity!!.getPlayListSize()) {
                topBar.showRightIconVisibility()
            } else {
                topBar.hideRightIconVisibility()
            }
        }

        //Init playAnim
        if (PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("MediaPlayerState", "") == STATE.PLAYING.name) {
            startAnim()
        } else {
            stopAnim()
        }

        val userToken = PreferenceUtil.userInfo?.token
        if (userToken != null) {
            ServiceManager.friendService.getAddressList(userToken)
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).bindThread()
                    .subscribe({ result ->
                        result.handleResult {
                            if (it != null) {
                                it.apply {
                                    context?.getDatabase()?.use {
                                        delete(TABLE_NAME_FRIEND)

                                        groups?.forEach { group ->
                                            insert(TABLE_NAME_FRIEND,
                                                    "type" to FRIEND_TYPE_GROUP,
                                                    "id" to group.groupId,
                                                    "name" to group.name,
                                                    "avatar" to group.headProtrait)
                                        }

                                        val contacts = mutableListOf<Contacts>()
                                        teachers?.let {
                                            contacts.addAll(it)
                                        }
                                        friends?.let {
                                            contacts.addAll(it)
                                        }

                                        contacts.forEach {
                                            val name = it.noteName ?: it.nickname
                                            insert(TABLE_NAME_FRIEND,
                                                    "type" to FRIEND_TYPE_PRIVATE,
                                                    "id" to it.userId,
                                                    "name" to name,
                                                    "avatar" to it.avatar)
                                        }
                                    }
                                }
                            }
                        }
                    }, { it.printStackTrace() })
        }
    }

    private fun startAnim() {
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).start()
    }

    private fun stopAnim() {
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).stop()
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.music_icon)
    }
}
