/*
 * Shows the signed-in teacher's profile page with avatar, nickname, a fixed teacher label and
 * phone number, plus entries that open profile, QR card, favourites, history, settings and a share
 * sheet. Taps on those entries go through one login check, and share picks go from the bottom
 * sheet through doShare to the Umeng share SDK. A play button in the corner is animated from
 * player state events on RxBus. The last state is also stored in default shared preferences, so
 * onResume can restore the animation. onResume also reloads the user from the server and swaps in
 * StudentMineFragment when the cached user has role 1 or no user is cached.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import im.lepu.babamu.view.BaseFragment
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.babamu.ShareBottomSheet
import im.lepu.babamu.view.moerduo.MediaPlayActivity

import io.reactivex.rxkotlin.subscribeBy

import io.rong.imkit.RongIM

import kotlinx.android.synthetic.main.fragment_teacher_mine.*

import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class TeacherMineFragment : BaseFragment() {

    /**
     * Set in onAttach. Used as the context for the share image and ShareAction, and to reach the
     * activity's fragment manager when switching to the student page.
     */
    private var mActivity: MainActivity? = null

    /**
     * Request code for SettingActivity. Only a RESULT_OK reply with this code clears the profile
     * views in onActivityResult.
     */
    private val requestLogout = 1

    /**
     * One sheet instance is reused for every share tap. Its callback is set once in onViewCreated.
     */
    private val shareBottomSheet = ShareBottomSheet()

    /**
     * Passed to every ShareAction built in doShare. Success and cancel each show a toast, and
     * onStart does nothing.
     */
    private var shareListener: UMShareListener = object : UMShareListener {
        /**
         * 分享成功的回调
         * @param platform 平台类型
         */
        override fun onResult(platform: SHARE_MEDIA?) {
            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show()
        }

        /**
         * 分享取消的回调
         * @param platform 平台类型
         */
        override fun onCancel(platform: SHARE_MEDIA?) {
            Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show()
        }

        /**
         * 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
            // Errors are only logged, so the user sees no toast for a failed share.
            LogUtil.e("umeng", "$t")
        }

        /**
         * 分享开始的回调
         * @param platform 平台类型
         */
        override fun onStart(platform: SHARE_MEDIA?) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_teacher_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(activity, resources.getColor(R.color.colorAccent))
        super.onViewCreated(view, savedInstanceState)
        // These entries go through onClick, which sends the user to login first when no user is
        // cached. actionRight opens the player directly with no such check.
        avatarLayout.setOnClickListener { onClick(it) }
        actionRight.setOnClickListener {
            startActivity<MediaPlayActivity>()
        }
        qrCodeLayout.setOnClickListener { onClick(it) }
        collectLayout.setOnClickListener { onClick(it) }
        historyLayout.setOnClickListener { onClick(it) }
        settingLayout.setOnClickListener { onClick(it) }
        shareLayout.setOnClickListener { onClick(it) }
        // Draws the cached user at once. onResume later overwrites it with fresh server data.
        PreferenceUtil.getUserInfo()?.let { showData(it) }
        // Hides the app's own entry. Its id llbbm still only dismisses the sheet if it is tapped.
        shareBottomSheet.setHideBabamu(true)
        shareBottomSheet.setOnClickCallback {view ->
            when(view.id) {
                R.id.ivClose -> shareBottomSheet.dismiss()
                R.id.llwf -> {
                    doShare(SHARE_MEDIA.WEIXIN)
                    shareBottomSheet.dismiss()
                }
                R.id.llwc -> {
                    doShare(SHARE_MEDIA.WEIXIN_CIRCLE)
                    shareBottomSheet.dismiss()
                }
                R.id.llqq -> {
                    doShare(SHARE_MEDIA.QQ)
                    shareBottomSheet.dismiss()
                }
                R.id.llsina -> {
                    doShare(SHARE_MEDIA.SINA)
                    shareBottomSheet.dismiss()
                }
                R.id.llbbm -> {
                    shareBottomSheet.dismiss()
                }
            }
        }
        // Events other than MPPlayerStateEvent are ignored. The subscription is dropped at
        // ON_DESTROY, so the preference write below only happens while this fragment lives.
        RxBus.toObservable()
                .bindThread()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is MPPlayerStateEvent) {
                        when(it.state) {
                            // Only PLAYING starts the animation, and every other state stops it.
                            // The state name is stored in both branches, so onResume finds exactly
                            // "PLAYING" only when the last event seen was PLAYING.
                            STATE.PLAYING -> {
                                startAnim()
                                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                                preferences.edit().putString("MediaPlayerState", it.state.name).apply()
                            }
                            else -> {
                                stopAnim()
                                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                                preferences.edit().putString("MediaPlayerState", it.state.name).apply()
                            }
                        }
                    }
                }
    }

    private fun doShare(type: SHARE_MEDIA) {
        val image = UMImage(mActivity, R.drawable.about_logo_rect).apply {
            compressStyle = UMImage.CompressStyle.SCALE
            compressStyle = UMImage.CompressStyle.QUALITY
        }
        // The share sheet only opens when a user is cached (see onClick). A null userId would be
        // concatenated as the text "null".
        val web = UMWeb("http://www.share-host.example/u/" + (PreferenceUtil.getUserInfo()?.userId))
        web.setTitle("快来下载巴巴姆app")
        web.setThumb(image)  //缩略图
        web.setDescription("巴巴姆教育app,全新上线，赶快下载巴巴姆，体验轻松学英语的乐趣")
        // The platform comes from the sheet item tapped. The outcome is reported to shareListener.
        ShareAction(mActivity).setPlatform(type)
                .withMedia(web)
                .setCallback(shareListener).share()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be a MainActivity. Any other context makes this cast throw while
        // attaching.
        mActivity = context as MainActivity
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when the play list
            // check is false.
            if (getPlayListSize(activity!!)) {
                actionRight.visibility = View.VISIBLE
            } else {
                actionRight.visibility = View.INVISIBLE
            }
        }
        // A missing value defaults to "", which counts as not playing. This restores the icon
        // state for events that arrived while the view was not showing.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (preferences.getString("MediaPlayerState", "") == "PLAYING") {
            startAnim()
        } else {
            stopAnim()
        }
        // Runs only when a token is cached. The loading dialog opens on subscribe and is dismissed
        // on both success and error. On success the handleResult block stores the new user,
        // refreshes the chat SDK's cached name and avatar, and redraws this page.
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            ServiceManager.userService.getUserInfoByToken(token)
                    .bindThreadAndLifeCycle(this)
                    .doOnSubscribe { interlude.show(childFragmentManager) }
                    .subscribeBy(
                            onNext = {
                                if (interlude.isShowing) interlude.dismiss()
                                it.handleResult { result ->
                                    PreferenceUtil.setUserInfo(result)
                                    RongIM.getInstance().refreshUserInfoCache(io.rong.imlib.model.UserInfo(result?.userId, result?.nickname, Uri.parse(result?.avatar)))
                                    showData(result)
                                }
                            },
                            onError = {
                                it.printStackTrace()
                                if (interlude.isShowing) interlude.dismiss()
                            }
                    )
        }
        //学生或未登录时切换到学生版页面
        if (PreferenceUtil.getUserInfo() != null) {
            // Role 1 and no cached user both replace R.id.fragmentContent with
            // StudentMineFragment. Any other role keeps this page. This check runs on every
            // resume, after the refresh request has been started.
            if (PreferenceUtil.getUserInfo()?.role == 1) {
                mActivity?.supportFragmentManager?.beginTransaction()?.replace(
                        R.id.fragmentContent, StudentMineFragment()
                )?.commit()
            }
        } else {
            mActivity?.supportFragmentManager?.beginTransaction()?.replace(
                    R.id.fragmentContent, StudentMineFragment()
            )?.commit()
        }
    }

    private fun onClick(view: View) {
        // With no cached user, every entry tap opens LoginActivity whichever view was tapped.
        if (PreferenceUtil.getUserInfo() != null) {
            when (view.id) {
                R.id.avatarLayout -> {
                    startActivity<InformationActivity>()
                }
                R.id.qrCodeLayout -> {
                    startActivity<QRCodeCardActivity>()
                }
                R.id.collectLayout -> {
                    startActivity<CollectActivity>()
                }
                R.id.historyLayout -> {
                    startActivity<HistoryActivity>()
                }
                R.id.settingLayout -> {
                    // Started for a result so that a logout in settings can be reflected here
                    // without waiting for a reload.
                    startActivityForResult<SettingActivity>(requestLogout)
                }
                R.id.shareLayout -> {
                    shareBottomSheet.show(childFragmentManager, "ShareSheet")
                }
            }
        } else {
            startActivity<LoginActivity>()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Resets the avatar to the default photo and hides the name, teacher label and phone.
        if (resultCode == Activity.RESULT_OK && requestCode == requestLogout) {
            Glide.with(this)
                    .load(R.drawable.photo_def)
                    .into(avatar)
            setUserViewsVisible(false)
        }
    }

    /**
     * Uses INVISIBLE, so the hidden text views keep their place in the layout.
     */
    private fun setUserViewsVisible(isShow: Boolean) {
        if (isShow) {
            this.name.visibility = View.VISIBLE
            this.teacher.visibility = View.VISIBLE
            this.mobile.visibility = View.VISIBLE
        } else {
            this.name.visibility = View.INVISIBLE
            this.teacher.visibility = View.INVISIBLE
            this.mobile.visibility = View.INVISIBLE
        }
    }

    /**
     * Nickname and phone are taken straight from uInfo. The teacher label is always the same fixed
     * text whatever the role.
     */
    fun showData(uInfo: UserInfo?) {
        Glide.with(this)
                .load(uInfo?.avatar)
                .into(avatar)
        name.text = uInfo?.nickname
        teacher.text = "老师"
        mobile.text = uInfo?.mobilePhone
    }

    private fun startAnim() {
        actionRight.setImageResource(R.drawable.play_music_white)
        // play_music_white must be an animation drawable, otherwise this cast throws.
        val drawable: AnimationDrawable = actionRight.drawable as AnimationDrawable
        drawable.start()
    }

    private fun stopAnim() {
        actionRight.setImageResource(R.drawable.play_music_white)
        val drawable: AnimationDrawable = actionRight.drawable as AnimationDrawable
        drawable.stop()
        // After stopping, the icon is swapped for the static music_icon02. The stopped state
        // therefore never shows a frozen animation frame.
        actionRight.setImageResource(R.drawable.music_icon02)
    }
}
