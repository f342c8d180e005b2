/*
 * Shows the student's "mine" page and keeps it in step with login state, the server profile and
 * audio playback. When the view is created, it wires the click targets and shows any cached user
 * at once. onResume then refreshes the user by token, shows the login entry when no user is
 * cached, and swaps in TeacherMineFragment when the cached role is 0. Player state arrives as
 * RxBus events, drives the animated play icon and is stored in default SharedPreferences under
 * "MediaPlayerState", which onResume reads back. The share sheet and onActivityResult from
 * settings both run through the same helpers that redraw the views.
 */
package im.lepu.babamu.view.mine

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.githang.statusbar.StatusBarCompat
import com.sina.weibo.sdk.utils.LogUtil
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import de.hdodenhof.circleimageview.CircleImageView

import im.lepu.babamu.R
import im.lepu.babamu.bean.UserInfo
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.getPlayListSize
import im.lepu.babamu.util.requireView
import im.lepu.babamu.view.BaseFragment
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.babamu.ShareBottomSheet
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import im.lepu.babamu.view.widget.MyInfoItemView

import io.reactivex.rxkotlin.subscribeBy

import io.rong.imkit.RongIM

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * 学生我的
 */
class StudentMineFragment : BaseFragment() {

    /**
     * Set in onAttach by casting the context, so the host must be a MainActivity. Both doShare and
     * the role switch in onResume use it.
     */
    private var mActivity: MainActivity? = null
    /**
     * Request code passed to SettingActivity. onActivityResult treats RESULT_OK with this code as
     * a logout.
     */
    private val requestLogout: Int = 1  //  退出登录
    /**
     * One sheet per fragment instance. It is configured in onViewCreated and shown only from the
     * shareLayout click.
     */
    private val shareBottomSheet: ShareBottomSheet = ShareBottomSheet()

    /**
     * Passed to ShareAction in doShare. Success and cancel each show a toast, an error is only
     * logged, and start does nothing.
     */
    private val shareListener = object : UMShareListener {

        override fun onResult(media: SHARE_MEDIA?) {
            Toast.makeText(requireActivity(), "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(media: SHARE_MEDIA?) {
            Toast.makeText(requireActivity(), "分享失败", Toast.LENGTH_SHORT).show()
        }

        override fun onError(media: SHARE_MEDIA?, t: Throwable?) {
            LogUtil.e("umeng", t.toString())
        }

        override fun onStart(media: SHARE_MEDIA?) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_student_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Recolors the host activity's status bar every time this view is created.
        StatusBarCompat.setStatusBarColor(requireActivity(), resources.getColor(R.color.colorAccent))
        super.onViewCreated(view, savedInstanceState)
        // setUserViewsVisible changes this view's visibility again later, so this hiding lasts
        // only until showData or a logout runs.
        requireView().findViewById<TextView>(R.id.className).visibility = View.GONE  // 隐藏班级

        // Each of these targets goes through onClick, which checks for a cached user first.
        // actionRight is the one exception: it opens MediaPlayActivity whether or not anyone is
        // logged in.
        requireView().findViewById<ConstraintLayout>(R.id.avatarLayout).setOnClickListener(::onClick)
        requireView().findViewById<ImageView>(R.id.actionRight).setOnClickListener {
            requireActivity().startActivity<MediaPlayActivity>()
        }
        requireView().findViewById<RelativeLayout>(R.id.qrCodeLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.settingLayout).setOnClickListener(::onClick)
        requireView().findViewById<RelativeLayout>(R.id.bbbLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.homeworkLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.showLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.collectLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.historyLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.newWordsLayout).setOnClickListener(::onClick)
        requireView().findViewById<MyInfoItemView>(R.id.shareLayout).setOnClickListener(::onClick)
        requireView().findViewById<TextView>(R.id.loginOrRegister).setOnClickListener(::onClick)

        // 有保存的用户数据时先显示
        PreferenceUtil.userInfo?.let { showData(it) }

        // 分享
        shareBottomSheet.hideBabamu = true
        // Each platform button shares first and then closes the sheet. llbbm only closes,
        // because hideBabamu is set for this screen.
        shareBottomSheet.setOnClickCallback(View.OnClickListener {
            // The ids belong to the sheet's own layout. Each platform id maps to one SHARE_MEDIA
            // value, and unknown ids are ignored.
            when (it.id) {
                R.id.llwc -> {
                    doShare(SHARE_MEDIA.WEIXIN_CIRCLE)
                    shareBottomSheet.dismiss()
                }
                R.id.llwf -> {
                    doShare(SHARE_MEDIA.WEIXIN)
                    shareBottomSheet.dismiss()
                }
                R.id.llsina -> {
                    doShare(SHARE_MEDIA.SINA)
                    shareBottomSheet.dismiss()
                }
                R.id.llqq -> {
                    doShare(SHARE_MEDIA.QQ)
                    shareBottomSheet.dismiss()
                }
                R.id.ivClose -> shareBottomSheet.dismiss()
                R.id.llbbm -> shareBottomSheet.dismiss()
                else -> {
                }
            }
        })

        // The subscription lasts until the fragment's ON_DESTROY, so events still arrive while it
        // is paused. Only MPPlayerStateEvent is handled. Both branches store the state name so
        // onResume can restore the right icon later.
        RxBus.toObservable().bindThread().bindUntilEvent(this@StudentMineFragment, Lifecycle.Event.ON_DESTROY).subscribe {
            if (it is MPPlayerStateEvent) {
                when (it.state) {
                    STATE.PLAYING -> {
                        startAnim()
                        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit().putString("MediaPlayerState", it.state.name).apply()
                    }
                    else -> {
                        stopAnim()
                        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit().putString("MediaPlayerState", it.state.name).apply()
                    }
                }
            }
        }
    }

    private fun doShare(type: SHARE_MEDIA) {
        // The thumbnail comes from a bundled drawable. The second compressStyle assignment
        // replaces the first, so QUALITY is the setting that stays.
        val image = UMImage(mActivity, R.drawable.about_logo_rect)
        image.compressStyle = UMImage.CompressStyle.SCALE//大小压缩
        //压缩格式设置
        image.compressStyle = UMImage.CompressStyle.QUALITY//质量压缩
        // The link ends with the cached user's id. onClick opens the share sheet only when a user
        // is cached, so the id is normally present here.
        val web = UMWeb("http://www.share-site.example/u/${PreferenceUtil.userInfo?.userId}")
        web.title = "快来下载巴巴姆app"//标题
        web.setThumb(image)  //缩略图
        web.description = "巴巴姆教育app,全新上线，赶快下载巴巴姆，体验轻松学英语的乐趣"//描述
        // The share runs asynchronously, and its outcome is reported through shareListener.
        ShareAction(mActivity).setPlatform(type).withMedia(web).setCallback(shareListener).share()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mActivity = context as MainActivity
    }

    override fun onResume() {
        super.onResume()
        // 判断当前是否含有音频
        if (activity != null) {
            // A true result shows the player shortcut. False hides it with INVISIBLE, which keeps
            // its layout space.
            if (getPlayListSize(requireActivity())) {
                requireView().findViewById<ImageView>(R.id.actionRight).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.actionRight).visibility = View.INVISIBLE
            }
        }

        // 根据播放状态设置动画
        if (PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("MediaPlayerState", "") == STATE.PLAYING.name) {
            startAnim()
        } else {
            stopAnim()
        }

        // 登录用户刷新数据
        PreferenceUtil.userInfo?.token?.let {
            // Refreshes only when a token is cached. The loading dialog opens on subscribe and is
            // closed on both the error and the response path.
            ServiceManager.userService.getUserInfoByToken(it).bindThreadAndLifeCycle(this)
                    .doOnSubscribe {
                        interlude.show(childFragmentManager)
                    }.subscribeBy(
                            onError = {
                                it.printStackTrace()
                                if (interlude.isShowing())
                                    interlude.dismiss()
                            },
                            onNext = { result ->
                                if (interlude.isShowing())
                                    interlude.dismiss()

                                result.handleResult {
                                    // On success the fresh profile replaces the cache, updates the
                                    // chat SDK's user cache with id, nickname and avatar, and is
                                    // redrawn.
                                    PreferenceUtil.userInfo = it
                                    RongIM.getInstance().refreshUserInfoCache(io.rong.imlib.model.UserInfo(it?.userId, it?.nickname, Uri.parse(it?.avatar)))
                                    showData(it)
                                }

                            }
                    )

        }

        // This runs right after the request is started, so it reads the cached user, not the
        // refreshed one. Role 0 replaces this fragment in fragmentContent with
        // TeacherMineFragment.
        if (PreferenceUtil.userInfo != null) {
            if (PreferenceUtil.userInfo?.role == 0) {
                mActivity?.supportFragmentManager?.beginTransaction()?.replace(R.id.fragmentContent, TeacherMineFragment())?.commit()
            }
        } else {
            // 显示默认图片
            Glide.with(this).load(R.drawable.photo_def).into(requireView().findViewById<CircleImageView>(R.id.avatar))
            // No cached user: the default avatar and the login entry are shown in place of the
            // profile views.
            setUserViewsVisible(false)
        }
    }

    private fun onClick(view: View) {
        // With no cached user, every tap opens LoginActivity, whichever target was tapped.
        if (PreferenceUtil.userInfo != null) {
            when (view.id) {
                R.id.avatarLayout -> requireActivity().startActivity<InformationActivity>()
                R.id.qrCodeLayout -> requireActivity().startActivity<QRCodeCardActivity>()
                R.id.bbbLayout -> requireActivity().startActivity<PointsActivity>()
                R.id.homeworkLayout -> requireActivity().startActivity<HomeworkActivity>()
                R.id.showLayout -> requireActivity().startActivity<ShowActivity>()
                R.id.collectLayout -> requireActivity().startActivity<CollectActivity>()
                R.id.historyLayout -> requireActivity().startActivity<HistoryActivity>()
                R.id.newWordsLayout -> requireActivity().startActivity<NewWordsActivity>()
                R.id.shareLayout -> shareBottomSheet.show(childFragmentManager, "ShareSheet")
                R.id.settingLayout -> {
                    // Started for a result so that a logout in settings can reset this page
                    // through onActivityResult.
                    startActivityForResult(requireActivity().intentFor<SettingActivity>(), requestLogout)
                }
            }
        } else {
            requireActivity().startActivity<LoginActivity>()
        }
    }

    /**
     * 获取从设置界面返回的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resets the views to the logged-out look. Any other result or request code is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == requestLogout) {
            // 退出登陆，显示默认图片
            Glide.with(this).load(R.drawable.photo_def).into(requireView().findViewById<CircleImageView>(R.id.avatar))
            setUserViewsVisible(false)
        }
    }

    // 切换用户信息控件与登录入口的显示
    private fun setUserViewsVisible(isShow: Boolean) {
        // Hidden views use INVISIBLE rather than GONE, so switching states does not shift the rest
        // of the layout. loginOrRegister is always in the opposite state to the profile views.
        if (isShow) {
            requireView().findViewById<ImageView>(R.id.crown).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.name).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.className).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.mobile).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.bbbPrice).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.loginOrRegister).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.crown).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.name).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.className).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.mobile).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.bbbPrice).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.loginOrRegister).visibility = View.VISIBLE
        }
    }

    /**
     * Called with either the cached or the refreshed profile. Null fields give empty text, except
     * the currency line below.
     */
    fun showData(uInfo: UserInfo?) {
        setUserViewsVisible(true)
        Glide.with(this).load(uInfo?.avatar).into(requireView().findViewById<CircleImageView>(R.id.avatar))
        requireView().findViewById<TextView>(R.id.name).text = uInfo?.nickname
        requireView().findViewById<TextView>(R.id.className).text =  uInfo?.classNo
        requireView().findViewById<TextView>(R.id.mobile).text = uInfo?.mobilePhone
        requireView().findViewById<ImageView>(R.id.crown).setImageResource(R.drawable.crown_level)
        // The level picks a frame of crown_level, and a null level falls back to 1.
        requireView().findViewById<ImageView>(R.id.crown).setImageLevel(uInfo?.level ?: 1)
        // This must run after setUserViewsVisible(true), which has just made the crown visible.
        // The call is Kotlin's nullable equals, so a null classNo gives false and the crown stays
        // shown.
        if (uInfo?.classNo.equals("未分配")) {
            requireView().findViewById<ImageView>(R.id.crown).visibility = View.INVISIBLE
        }
        // The string template prints "null" when the profile or its currency is null.
        requireView().findViewById<TextView>(R.id.bbbPrice).text = "${uInfo?.babaCurrency}"
    }

    private fun startAnim() {
        requireView().findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music_white)
        // The cast needs play_music_white to be an AnimationDrawable. The resource is set again
        // first so the cast reads that drawable and not the static icon stopAnim leaves behind.
        val animationDrawable = requireView().findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable
        animationDrawable.start()
    }

    private fun stopAnim() {
        requireView().findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music_white)
        // The animation is stopped before the resource is swapped. After that, music_icon02 is
        // what a stopped player shows.
        val animationDrawable = requireView().findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable
        animationDrawable.stop()
        requireView().findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.music_icon02)
    }
}
