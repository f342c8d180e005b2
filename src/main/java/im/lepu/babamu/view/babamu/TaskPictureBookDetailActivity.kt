/*
 * Shows one task picture book: it reads the book id and index from the launching intent, fetches
 * the book's detail, and fills in the cover, titles, favourite icon and page list from the
 * response. The read, follow-read and watch buttons pass that page list to the reading screen, so
 * they do nothing useful until a response with pages has arrived. A share sheet sends a link to
 * the book through the Umeng share action or as an in-app message, using the cover, title and
 * description saved from the same response. The detail is fetched again on each refresh event from
 * the RxBus until the activity is destroyed.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.sina.weibo.sdk.utils.LogUtil
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import im.lepu.babamu.R
import im.lepu.babamu.adapter.ListOfWorkAdapter
import im.lepu.babamu.bean.Page
import im.lepu.babamu.bean.Product
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.discover.ShareUrlMessage
import im.lepu.babamu.view.widget.ActionBar

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_picture_book_cover.*

import org.jetbrains.anko.startActivity

class TaskPictureBookDetailActivity : BaseActivity() {
    /**
     * Position of the book, taken from the intent and passed unchanged to the reading and product
     * screens.
     */
    private var index: Int = 0
    var isFavorite = false
    /**
     * Copied from the detail response and passed only to the follow-read launch.
     */
    var scoreStatus = 0

    /**
     * Stays -1 when the intent carries no book id; the detail request and both reading launches
     * check for -1 and are skipped.
     */
    private var bookId: Int = -1
    private var products = ArrayList<Product>()
    /**
     * Filled only by the detail response; the button handlers check whether it is empty before
     * launching a reading screen.
     */
    var pages = ArrayList<Page>()
    private val shareBottomSheet = ShareBottomSheet()

    private var listOfWorkAdapter = ListOfWorkAdapter(null)

    /**
     * Cover, title and description are saved from the detail response so that both share paths can
     * build their link without making another request.
     */
    var cover = ""
    var title = ""
    var des = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_book_cover)

        bookId = intent.getIntExtra("key_picture_book_id", -1)
        index = intent.getIntExtra("key_book_index", 0)
        // Stores a paused player state in the default preferences each time this screen is
        // created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("MediaPlayerState", "PAUSED").apply()

        initListener()
        this.rvProductList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Tapping a work opens its detail screen, passing the product id together with this book's
        // pages and index.
        listOfWorkAdapter.setOnItemClickListener { _, _, position ->
            val product = listOfWorkAdapter.data[position]
            startActivity(
                    Intent(this, ProductDetailActivity::class.java)
                            .putExtra("key_pid", product.productId)
                            .putParcelableArrayListExtra("key_page_list", pages)
                            .putExtra("key_book_index", index)
            )
        }

        rvProductList.adapter = listOfWorkAdapter

        getUserInfo()?.let {
            // Users with role 0 get the single watch button in place of the read and follow-read
            // pair.
            if (it.role == 0) {
                llReadAndFollowRead.visibility = View.GONE
                ivWatch.visibility = View.VISIBLE
            }
        }

        // Runs before the detail response arrives, so the bar shows the field's starting value
        // until the response handler sets the real title.
        picture_book_topBar.title = title

        getPictureBookDetail()

        // Refresh events posted by other screens reload the detail; the subscription is disposed
        // on ON_DESTROY so the finished activity stops receiving them.
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is RefreshPictureBookDetailEvent) {
                        getPictureBookDetail()
                    }
                }
    }

    private fun initListener() {
        ivWatch.setOnClickListener {
            // The watch button starts plain reading, the same as the read button. The stop-audio
            // broadcast is sent only when pages are present.
            if (pages.size != 0) {
                read(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            } else {
                Toast.makeText(this, "任务页列表为空", Toast.LENGTH_SHORT).show()
            }
        }

        btnRead.setOnClickListener {
            if (pages.size != 0) {
                read(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            } else {
                Toast.makeText(this, "任务列表为空", Toast.LENGTH_SHORT).show()
            }
        }

        // Follow-read differs from read only in the launcher it calls, the mode number it passes
        // and the added score status.
        btnFollowRead.setOnClickListener {
            if (pages.size != 0) {
                followRead(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            } else {
                Toast.makeText(this, "任务列表为空", Toast.LENGTH_SHORT).show()
            }
        }

        picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).visibility = View.GONE
        // The right action of the top bar opens the share sheet, and the tapped row id below picks
        // the target.
        picture_book_topBar.setOnRightClickCallback {
            shareBottomSheet.show(supportFragmentManager, "ShareSheet")
        }
        shareBottomSheet.setOnClickCallback(View.OnClickListener {
            when (it.id) {
                R.id.llwc -> {
                    doShare(SHARE_MEDIA.WEIXIN_CIRCLE)
                    shareBottomSheet.dismiss()
                }
                R.id.llwf -> {
                    doShare(SHARE_MEDIA.WEIXIN)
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
                    // Sharing inside the app needs a saved token; without one the login screen
                    // opens and nothing is sent.
                    if (PreferenceUtil.getUserInfo()?.token == null) {
                        startActivity<LoginActivity>()
                    } else {
                        val content = ShareUrlMessage.obtain(title, des,
                                "https://api.picbook.example/picBook.html?pictureBookId=$bookId", cover, "[作品分享]")
                        sendToBaBaMu(content, this)
                    }
                }
                R.id.ivClose -> shareBottomSheet.dismiss()
                else -> {
                }
            }
        })
    }

    /**
     * Builds a web link to this book, with the saved title and description and the cover image as
     * its thumbnail, then shares it to the given platform. The result comes back through
     * shareListener.
     */
    private fun doShare(type: SHARE_MEDIA) {
        val image = UMImage(this, cover)
        image.compressStyle = UMImage.CompressStyle.SCALE//大小压缩
        image.compressStyle = UMImage.CompressStyle.QUALITY//质量压缩
        val web = UMWeb("https://api.picbook.example/picBook.html?pictureBookId=$bookId")
        web.setTitle(title)    //标题
        web.setThumb(image) // 缩略图
        web.setDescription(des) //描述
        ShareAction(this)
                .setPlatform(type)
                .withMedia(web)
                .setCallback(shareListener)
                .share()
    }

    private val shareListener = object : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA?) {

        }

        override fun onResult(platform: SHARE_MEDIA?) {
            Toast.makeText(this@TaskPictureBookDetailActivity, "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
            Toast.makeText(this@TaskPictureBookDetailActivity, "分享失败", Toast.LENGTH_SHORT).show()

        }

        // Errors are only logged, so the user sees no message when sharing fails this way.
        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            LogUtil.e("umeng", throwable.toString())
        }
    }

    private fun getPictureBookDetail() {
        // With no book id nothing is requested, and every field keeps its starting value.
        if (bookId != -1) {
            ServiceManager.pictureBookService
                    .getTaskPictureBookDetail(PreferenceUtil.getUserInfo()?.token ?: "", bookId)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = { it.printStackTrace() },
                            onNext = { result ->
                                result.handleResult {
                                    // A null payload leaves the screen and all saved fields
                                    // unchanged.
                                    it?.let {
                                        scoreStatus = it.pictureBookDetail.scoreStatus
                                        cover = it.pictureBookDetail.cover
                                        title = it.pictureBookDetail.title
                                        des = it.pictureBookDetail.description
                                        picture_book_topBar.title = title
                                        Glide.with(this)
                                                .load(cover)
                                                .into(rivPictureBookCover)
                                        tvTitle.text = it.pictureBookDetail.title
                                        tvSubTitle.text = it.pictureBookDetail.description
                                        // The response reports favourite as a number, and only 1
                                        // counts as true; the top-bar icon is then chosen by the
                                        // same test.
                                        isFavorite = it.pictureBookDetail.isFavorite == 1
                                        if (it.pictureBookDetail.isFavorite == 1) {
                                            picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.top_collect_icon))
                                        } else {
                                            picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.collect_icon))
                                        }
                                        // An empty page list in the response keeps the pages from
                                        // an earlier load rather than clearing them, so after a
                                        // refresh the buttons may still launch with the old pages.
                                        if (it.pages.isNotEmpty()) {
                                            pages = it.pages as ArrayList<Page>
                                        }
                                    }
                                }
                            }
                    )
        }
    }

    private fun read(pageList: ArrayList<Page>, bId: Int) {
        // Checks the field and not the bId argument; the callers pass bookId for both, so the two
        // are the same value.
        if (bookId != -1) {
            // Passes mode 0 for plain reading. Follow-read passes 1 and also sends the score
            // status.
            ReadTaskPictureBookActivity.studentReadBookLaunch(this, pageList, bId, 0, index, 1)
        }
    }

    private fun followRead(pageList: ArrayList<Page>, bID: Int) {
        if (bookId != -1) {
            ReadTaskPictureBookActivity.studentFollowReadBookLaunch(this, pageList, bID, 1, index, 1, scoreStatus)
        }
    }

    private fun toMorePage(productList: ArrayList<Product>) {
        startActivity(
                Intent(this, ProductListActivity::class.java)
                        .putParcelableArrayListExtra("key_product_list", productList)
        )
    }


    /**
     * Passes activity results on to the share SDK so that it can finish a share and call
     * shareListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
