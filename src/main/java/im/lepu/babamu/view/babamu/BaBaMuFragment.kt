/*
 * Builds a home screen with an auto-scrolling ad banner, a horizontal row that lists either a
 * teacher's classes or a student's picture books, a row of reading levels, and a two-column grid
 * of playlists. loadData runs when the view is created, on every resume and on pull-to-refresh. It
 * picks the adapter for hbRecyclerView from the stored user's role, token and classNo, then starts
 * the network requests that fill each adapter; the requests that finish a refresh clear the swipe
 * indicator. An RxBus subscription and the "MediaPlayerState" preference together drive the play
 * or stop animation of the top bar's right icon.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import com.githang.statusbar.StatusBarCompat
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.App
import im.lepu.babamu.R
import im.lepu.babamu.adapter.AdAdapter
import im.lepu.babamu.adapter.ClassListAdapter
import im.lepu.babamu.adapter.FalsePictureBookListAdapter
import im.lepu.babamu.adapter.MainLevelListAdapter
import im.lepu.babamu.adapter.PictureBookListAdapter
import im.lepu.babamu.adapter.PlayListAdapter
import im.lepu.babamu.bean.ClassResp
import im.lepu.babamu.bean.LevelItem
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.PlayList
import im.lepu.babamu.event.MPPlayerStateEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.getPlayListSize
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseFragment
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import im.lepu.babamu.view.moerduo.MoErDuoActivity
import im.lepu.babamu.view.widget.ClassListDecoration

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.fragment_babamu.*

import org.jetbrains.anko.support.v4.startActivity

class BaBaMuFragment : BaseFragment(),View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Reassigned in onViewCreated so that hbRecyclerView and jcRecyclerView each get their own
     * decoration; afterwards it holds the one given to jcRecyclerView.
     */
    lateinit var decoration:ClassListDecoration

    /**
     * Stays -1 when the fragment has no arguments bundle; see onCreate.
     */
    private var type=-1

    /**
     * classAdapter, pictureBookAdapter and falsePictureBookListAdapter take turns as
     * hbRecyclerView's adapter, chosen in onViewCreated and loadData.
     */
    var classAdapter = ClassListAdapter(null)
    var pictureBookAdapter = PictureBookListAdapter(null)
    private var playListAdapter = PlayListAdapter()
    var falsePictureBookListAdapter = FalsePictureBookListAdapter()
    private var levelListAdapter=MainLevelListAdapter(null)
    private var adAdapter = AdAdapter(App.INSTANCE)

    companion object {
        // The value is stored under "id_type", the key onCreate reads back.
        fun newInstance(type:Int): BaBaMuFragment {
            val fragment = BaBaMuFragment()
            val bundle = Bundle()
            bundle.putInt("id_type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so -1 results only when there is no arguments
        // bundle at all.
        type = arguments?.getInt("id_type") ?: -1

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_babamu,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The status bar colour is set before the base class handles the view.
        StatusBarCompat.setStatusBarColor(activity,Color.WHITE)
        super.onViewCreated(view, savedInstanceState)
        hbLayoutMore.setOnClickListener(this)
        jcLayoutMore.setOnClickListener(this)
        // Two columns, and nested scrolling is switched off so the grid does not run its own
        // nested scroll inside its parent.
        medRecyclerView.apply {
            layoutManager = GridLayoutManager(this@BaBaMuFragment.context,2)
            isNestedScrollingEnabled = false
            adapter = playListAdapter
        }
        bannerView.adapter = adAdapter
        bannerView.apply {
            setStopScrollWhenTouch(true)
            // Pages change every 5 * 1000 = 5000 ms, and scrolling pauses while the user touches
            // the banner.
            setInterval(5 * 1000L)
        }
        playListAdapter.onItemClickCallback={
            toMediaPlayer(it)
        }
        // The tapped ad's type, content, name and url are passed to AdActivity as four separate
        // extras.
        adAdapter.onItemCallback = {
            startActivity(Intent(activity,AdActivity::class.java).apply {
                this.putExtra("key_ad_type",it.type)
                this.putExtra("key_ad_content",it.content)
                this.putExtra("key_ad_title",it.name)
                this.putExtra("key_ad_url",it.url)
            })
        }
        swipeRefreshLayout.setOnRefreshListener(this)

        topBar.onRightClickCallback ={
            startActivity(Intent(activity,MediaPlayActivity::class.java))
        }

        medLayoutMore.setOnClickListener {
            startActivity(Intent(activity,MoErDuoActivity::class.java))
        }

        // 12.5 dp is converted to pixels for the item spacing; context!! throws if the fragment is
        // not attached.
        decoration = ClassListDecoration(DisplayUtil.dip2px(context!!,12.5f))

        hbRecyclerView.run {
            layoutManager= LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
            addItemDecoration(decoration)
        }
        // classId is converted with toInt before it is passed as "key_cid".
        classAdapter.setOnItemClickListener { adapter, view, position ->
            val intent = Intent(context,ClassActivity::class.java)

            val item = adapter.data[position] as ClassResp
            intent.putExtra("key_cid", item.classId.toInt())
            intent.putExtra("key_cname", item.name)
            startActivity(intent)
        }
        // This is the starting adapter; loadData swaps in a picture book adapter for users whose
        // role is not 0.
        hbRecyclerView.adapter = classAdapter

        decoration = ClassListDecoration(DisplayUtil.dip2px(context!!,12.5f))

        jcRecyclerView.run {
            layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
            addItemDecoration(decoration)
        }
        // Only the tapped item's level is passed to TaskListByLevelActivity.
        levelListAdapter.setOnItemClickListener { adapter, view, position ->
            val intent = Intent(context,TaskListByLevelActivity::class.java)
            val item = adapter.data[position] as LevelItem
            intent.putExtra("level", item.level)
            startActivity(intent)
        }
        jcRecyclerView.adapter = levelListAdapter

        // onResume, which follows view creation, calls loadData again, so on the first show each
        // request is sent twice.
        loadData()

        updateLayout.setOnClickListener {
            refreshMoErDuoList()
        }

        // Runs until ON_DESTROY and handles only MPPlayerStateEvent. Each state name is saved to
        // shared preferences so that onResume can restore the right animation after this
        // subscription has missed events.
        RxBus.toObservable().bindThread()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is MPPlayerStateEvent) {
                        if(it.state == STATE.PLAYING) {
                            startAnim()
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MediaPlayerState",it.state.name).apply()
                        } else {
                            stopAnim()
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MediaPlayerState",it.state.name).apply()
                        }
                    }
                }
    }

    /**
     * Only on success does this clear the refresh indicator, fill the banner, attach the indicator
     * and restart auto scroll. The safe call skips all of that once the view is gone.
     */
    private fun loadBannerAd() {
        ServiceManager.systemService.getBannerAd().bindThreadAndLifeCycle(this)
                .subscribeBy (
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult { data ->
                                    swipeRefreshLayout?.apply {
                                        isRefreshing = false
                                        adAdapter.data = data
                                        adAdapter.notifyDataSetChanged()

                                        bannerIndicator.setViewPager(bannerView)
                                        bannerView.startAutoScroll()
                                    }
                                }
                        }
                )
    }

    /**
     * Three cases. Role 0 shows classes and hides the level row. Otherwise, a user with a token
     * and a classNo other than "未分配" gets picture books and levels. Anyone else gets the
     * placeholder list, and the level row is shown only when classNo equals "未分配". With no stored
     * user, role is null and not 0, and token is null, so the last case applies; the null classNo
     * compares unequal, so the level row keeps its previous visibility.
     */
    private fun loadData() {
        if (activity != null) {
            // getPlayListSize returns a Boolean that decides whether the top bar's right icon is
            // shown.
            if (activity!!.getPlayListSize()) {
                topBar.showRightIconVisibility()
            } else {
                topBar.hideRightIconVisibility()
            }
        }
        if (PreferenceUtil.getUserInfo()?.role == 0) {
            loadClassList()
            jcLayoutMore.visibility=View.GONE
            jcRecyclerView.visibility = View.GONE
        } else {
            // getUserInfo is read again for each field, so each check sees the stored value at
            // that moment.
            if (PreferenceUtil.getUserInfo()?.token != null && !PreferenceUtil.getUserInfo()?.classNo.equals("未分配")) {
                hbRecyclerView.layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
                pictureBookAdapter.setOnItemClickListener { adapter, view, position ->
                    val intent = Intent(context,PictureBookDetailActivity::class.java)
                    val item = adapter.data[position] as MyPictureBook
                    // Only books with unLockStatus 1 open; any other value shows a toast instead.
                    if (item.unLockStatus == 1) {
                        intent.putExtra("key_picture_book_id", item.pictureBookId)
                        intent.putExtra("key_cid", item.classId)
                        // The adapter position is also passed as the book index.
                        intent.putExtra("key_book_index", position)
                        startActivity(intent)
                    } else {
                        Toast.makeText(activity, "绘本未解锁", Toast.LENGTH_SHORT).show()
                    }
                }
                hbRecyclerView.adapter = pictureBookAdapter
                getPictureBooks()

                jcLayoutMore.visibility=View.VISIBLE
                jcRecyclerView.visibility = View.VISIBLE
                getLevelList()
            } else {
                hbRecyclerView.layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
                // Tapping a placeholder sends users without a token to login; users with a token
                // get the service phone dialog.
                falsePictureBookListAdapter.onItemCallback = {
                    if (PreferenceUtil.getUserInfo()?.token == null) {
                        startActivity<LoginActivity>()
                    } else {
                        openDialog()
                    }
                }
                hbRecyclerView.adapter = falsePictureBookListAdapter
                // No picture book request is made in this case, so the refresh indicator is
                // cleared here.
                swipeRefreshLayout.isRefreshing = false

                if (PreferenceUtil.getUserInfo()?.classNo.equals("未分配")) {
                    jcLayoutMore.visibility=View.VISIBLE
                    jcRecyclerView.visibility = View.VISIBLE
                    getLevelList()
                }
            }
        }
        // The banner and the playlist grid reload in every case.
        loadBannerAd()
        refreshMoErDuoList()
    }

    /**
     * The token may be null here, because playlists are fetched for guests too; toMediaPlayer
     * decides later whether login is needed.
     */
    private fun refreshMoErDuoList() {
        ServiceManager.moErDuoService.getPlayListInHome(PreferenceUtil.getUserInfo()?.token)
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe {
                    // The rotation on hyp_icon starts when the request is subscribed, before any
                    // response arrives.
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.anim_rotate)
                    if (animation != null) {
                        //开始动画
                        hyp_icon.startAnimation(animation)
                    } else {
                        hyp_icon.animation = animation
                        hyp_icon.startAnimation(animation)
                    }
                }
                .subscribe({ result ->
                    result.handleResult { data ->
                            playListAdapter.data = data
                            // The whole list is replaced, not merged.
                            playListAdapter.notifyDataSetChanged()
                        }
                }, {
                    it.printStackTrace()
                    it.message.toast()
                })
    }

    private fun loadClassList() {
        // The header label is switched for the class list view.
        hbtv.text = "我的班级"
        // Without a token, no request is made.
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            ServiceManager.teacherService.getClassList(token)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                swipeRefreshLayout.isRefreshing = false
                            },
                            onNext = {
                                it.handleResult { data ->
                                        classAdapter.setNewData(data)
                                        swipeRefreshLayout.isRefreshing = false
                                    }
                            }
                    )
        }
    }

    private fun getPictureBooks() {
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            ServiceManager.pictureBookService.getMyPictureBooks(token)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                swipeRefreshLayout?.isRefreshing = false
                            },
                            onNext = {
                                it.handleResult { data ->
                                    swipeRefreshLayout?.apply {
                                        // setNewData replaces the adapter's list; the safe call
                                        // above skips this when the view no longer exists.
                                        pictureBookAdapter.setNewData(data)
                                        isRefreshing = false
                                    }
                                }
                            }
                    )
        }
    }

    private fun getLevelList() {
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            ServiceManager.pictureBookService.getLevelList(token,"1")
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                            },
                            onNext = {
                                it.handleResult { data ->
                                    val newData = if (data == null) ArrayList<LevelItem>() else data
                                    levelListAdapter.setNewData(newData)
                                }
                            }
                    )
        }
    }

    /**
     * Only hbLayoutMore and jcLayoutMore use this listener; the playlist "more" button has its own
     * lambda.
     */
    override fun onClick(v: View) {
        when(v.id) {
            // Checked in order: role 0 opens ClassListActivity, a missing token opens login, a
            // classNo of "未分配" opens the service phone dialog, and anything else opens
            // TaskLineAllActivity.
            R.id.hbLayoutMore -> {
                if (PreferenceUtil.getUserInfo()?.role == 0) {
                    startActivity<ClassListActivity>()
                } else {
                    if (PreferenceUtil.getUserInfo()?.token == null) {
                        startActivity<LoginActivity>()
                    } else {
                        if (PreferenceUtil.getUserInfo()?.classNo.equals("未分配")) {
                            openDialog()
                        } else {
                            startActivity(Intent(activity,TaskLineAllActivity::class.java))
                        }
                    }
                }
            }
            R.id.jcLayoutMore -> {
                val intent = Intent(activity,LevelListActivity::class.java)
                // The "isFromJC" flag tells LevelListActivity that it was opened from this row.
                intent.putExtra("isFromJC", true)
                startActivity(intent)
            }
        }
    }

    /**
     * The phone number is fetched again on each call, and the dialog appears only after the
     * request succeeds; the cast throws if the host activity is not MainActivity.
     */
    private fun openDialog() {
        ServiceManager.systemService.getServicePhone()
                .bindThreadAndLifeCycle(this)
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            it.handleResult { data ->
                                val dialog: AlertDialog.Builder = AlertDialog.Builder(activity as MainActivity)
                                dialog.setTitle("提示")
                                // The fetched number is appended to the string resource to form
                                // the message.
                                dialog.setMessage(resources.getString(R.string.servicePhone) + data)
                                dialog.setNegativeButton(R.string.cancel) { _, _ -> }
                                // ACTION_DIAL with a "tel:" URI opens the dialer with the number
                                // filled in; the call is not placed automatically.
                                dialog.setPositiveButton("拨打") { _, _ ->
                                    startActivity(Intent()
                                            .setAction(Intent.ACTION_DIAL)
                                            .setData(Uri.parse("tel:" + data))
                                    )
                                }
                                dialog.show()
                            }
                        }
                )
    }

    private fun toMediaPlayer(playList: PlayList) {
        // Only playlists of type 1 need a stored user; the check is on the user object itself, not
        // on its token.
        if (playList.type == 1 && PreferenceUtil.getUserInfo() == null) {
            startActivity<LoginActivity>()
        } else {
            MediaPlayActivity.startListMediaPlay(activity as AppCompatActivity, playList.playListId, playList.name)
        }
    }

    /**
     * Pull-to-refresh runs the same full reload as resume.
     */
    override fun onRefresh() {
        loadData()
    }

    override fun onPause() {
        super.onPause()
        // Auto scroll is stopped here and restarted only when loadBannerAd succeeds after the next
        // loadData.
        bannerView.stopAutoScroll()
    }

    override fun onResume() {
        super.onResume()
        loadData()

        // A missing key reads as "", which leads to stopAnim below.
        PreferenceManager.getDefaultSharedPreferences(activity).apply {
            state = this.getString("MediaPlayerState","")
        }

        // "PLAYING" matches STATE.PLAYING.name, the value the RxBus subscription writes.
        if(state == "PLAYING"){
            startAnim()
        }else{
            stopAnim()
        }
    }

    /**
     * Holds the last state read from preferences; only onResume reads or writes it.
     */
    private var state = ""

    private fun startAnim() {
        // play_music must be an AnimationDrawable, or the cast on the next line throws.
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).start()
    }

    private fun stopAnim(){
        // play_music is set first so the AnimationDrawable cast succeeds even when the static icon
        // is showing.
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.play_music)
        (topBar.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).stop()
        // After the animation stops, the static music_icon replaces it.
        topBar.findViewById<ImageView>(R.id.actionRight).setImageResource(R.drawable.music_icon)
    }
}
