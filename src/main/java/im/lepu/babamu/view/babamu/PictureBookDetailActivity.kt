/*
 * Shows one picture book, identified by id, class id and index read from the launching intent. It
 * loads the book's detail from the picture book service and fills the cover, titles, favorite icon
 * and a horizontal strip of products from the response. The cover, title, description, pages and
 * products it stores are later read by the share, favorite and reading actions, so those actions
 * use their initial values until a load succeeds. The watch, read and follow-read buttons open the
 * reading screen with the stored pages; follow-read first creates a product on the server. A
 * RefreshPictureBookDetailEvent on RxBus reloads the detail until the activity is destroyed.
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
import com.chad.library.adapter.base.BaseQuickAdapter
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
import im.lepu.babamu.bean.CreateProductReq
import im.lepu.babamu.bean.FavoritePictureBookReq
import im.lepu.babamu.bean.Page
import im.lepu.babamu.bean.Product
import im.lepu.babamu.event.RefreshPictureBookDetailEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.discover.ShareUrlMessage

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_picture_book_cover.*

import org.jetbrains.anko.startActivity

class PictureBookDetailActivity : BaseActivity() {
    /**
     * Taken from the key_book_index extra (default 0) and passed unchanged to the product detail
     * and reading screens.
     */
    private var index: Int = 0
    var isFavorite: Boolean = false
    /**
     * Copied from the detail response; the only reader is the follow-read launch.
     */
    var scoreStatus = 0
    /**
     * -1 means the intent carried no book id; loading, favoriting, reading and follow-reading all
     * do nothing while it is -1.
     */
    private var bookId: Int = -1
    private var classId: Int = -1
    /**
     * After a load with products, this holds the full product list, not the at most five items
     * shown in the adapter.
     */
    var products: ArrayList<Product> = arrayListOf()
    /**
     * Stays empty until a detail response brings a non-empty page list; the buttons check it
     * before launching a reading screen.
     */
    var pages: ArrayList<Page> = arrayListOf()
    private val shareBottomSheet = ShareBottomSheet()
    /**
     * Created with no data and filled through setNewData once the detail response arrives.
     */
    private var listOfWorkAdapter: ListOfWorkAdapter = ListOfWorkAdapter(null)
    /**
     * These three stay at their initial values until the first successful load, and sharing before
     * then uses those values.
     */
    var cover: String = ""
    var title: String = ""
    var des: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_book_cover)

        // Missing extras fall back to -1 for the ids and 0 for the index.
        bookId = intent.getIntExtra("key_picture_book_id", -1)
        classId = intent.getIntExtra("key_cid", -1)
        index = intent.getIntExtra("key_book_index", 0)
        // Writes PAUSED under MediaPlayerState in the default shared preferences every time the
        // screen is created, before any UI is wired.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("MediaPlayerState", "PAUSED").apply()
        initListener()
        rvProductList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The position indexes the adapter's data, so only the shown products can be opened; the
        // current pages list and index go along with the product id.
        listOfWorkAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val product = listOfWorkAdapter.data[position]
            startActivity(
                    Intent(this, ProductDetailActivity::class.java)
                            .putExtra("key_pid", product.productId)
                            .putParcelableArrayListExtra("key_page_list", pages)
                            .putExtra("key_book_index", index)
            )
        }
        rvProductList.adapter = listOfWorkAdapter
        // Read once into a local val so that the null check below smart-casts it for the role
        // test.
        val userInfo = userInfo
        // 家长则隐藏"跟读""阅读"布局，显示观看按钮
        if (userInfo != null) {
            if (userInfo.role == 0) {
                llReadAndFollowRead.visibility = View.GONE
                ivWatch.visibility = View.VISIBLE
            }
        }


        // The title is still its initial value here; the loaded title is set again when the
        // response arrives.
        picture_book_topBar.setTitle(title)
        getPictureBookDetail()
        // Unsubscribed on ON_DESTROY; other event types on the bus are ignored, and each refresh
        // event overwrites the stored fields with a fresh response.
        RxBus.toObservable().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is RefreshPictureBookDetailEvent) {
                        getPictureBookDetail()
                    }
                }
    }

    private fun initListener() {
        // Watch and read do the same work: they launch the reading screen and then broadcast the
        // stop-audio action.
        ivWatch.setOnClickListener {
            if (pages == null || pages.size == 0) {
                Toast.makeText(this, "任务页列表为空", Toast.LENGTH_SHORT).show()
            } else {
                read(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            }
        }
        btnRead.setOnClickListener {
            if (pages == null || pages.size == 0) {
                Toast.makeText(this, "任务列表为空", Toast.LENGTH_SHORT).show()
            } else {
                read(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            }
        }
        btnFollowRead.setOnClickListener {
            if (pages == null || pages.size == 0) {
                Toast.makeText(this, "任务列表为空", Toast.LENGTH_SHORT).show()
            } else {
                // The reading screen opens only after createProduct answers, while the stop-audio
                // broadcast below is sent at once.
                followRead(pages, bookId)
                val intent = Intent()
                intent.action = "com.im.babamu.action.stopaudio"
                sendBroadcast(intent)
            }
        }
        picture_book_topBar.setOnToLeftRightClickCallback {
            if (bookId != -1) {
                // The same request is sent whether the book is being added or removed; the token
                // falls back to an empty string when no user is stored.
                bindThreadAndLifeCycle(ServiceManager.pictureBookService.favoritePictureBook(
                        FavoritePictureBookReq(PreferenceUtil.getUserInfo()?.token
                                ?: "", bookId, classId)), this).subscribeBy(
                        onError = {
                            it.printStackTrace()
                            Toast.makeText(this, getString(R.string.favorite_failed), Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            it.handleNoDataResult {
                                // The local flag and icon flip only inside the success callback,
                                // so a failed request leaves the icon as it was.
                                isFavorite = !isFavorite
                                if (isFavorite)
                                    picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.top_collect_icon))
                                else picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.collect_icon))
                            }
                        }
                )
            }
        }

        picture_book_topBar.setOnRightClickCallback {
            shareBottomSheet.show(supportFragmentManager, "ShareSheet")
        }
        // Dispatches on the id of the tapped view in the sheet; the four platform entries share
        // through doShare and then close the sheet.
        shareBottomSheet.setOnClickCallback(View.OnClickListener {
            when (it.id) {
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
                    // Without a stored token the user is sent to login and nothing is sent.
                    if (PreferenceUtil.getUserInfo()?.token == null) {
                        startActivity<LoginActivity>()
                    } else {
                        // Built from the current title, description and cover plus the book's
                        // share link, so it reflects the last loaded detail.
                        val messageContent = ShareUrlMessage.obtain(
                                title, des,
                                "https://api.picbook-share.example/picBook.html?pictureBookId=" + bookId,
                                cover,
                                "[作品分享]"
                        )
                        sendToBaBaMu(messageContent, this)
                    }
                }
                R.id.ivClose -> {
                    shareBottomSheet.dismiss()
                }
            }
        })
    }

    /**
     * 友盟分享监听
     */
    private var shareListener: UMShareListener = object : UMShareListener {
        /**
         * 分享开始的回调
         * @param platform 平台类型
         */
        override fun onStart(platform: SHARE_MEDIA?) {

        }

        /**
         * 分享成功的回调
         * @param platform 平台类型
         */
        override fun onResult(platform: SHARE_MEDIA?) {
            Toast.makeText(this@PictureBookDetailActivity, "分享成功", Toast.LENGTH_SHORT).show()
        }

        /**
         * 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
            LogUtil.e("umeng", "$t")
        }

        /**
         * 分享取消的回调
         * @param platform 平台类型
         */
        override fun onCancel(platform: SHARE_MEDIA?) {
            Toast.makeText(this@PictureBookDetailActivity, "分享失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shares a web link for this book with the loaded title, description and cover thumbnail; the
     * outcome is reported to shareListener.
     */
    private fun doShare(type: SHARE_MEDIA) {
        val image = UMImage(this, cover)//网络图片
        image.compressStyle = UMImage.CompressStyle.SCALE//大小压缩
        // This second assignment replaces the first, so QUALITY is the compression style in
        // effect.
        image.compressStyle = UMImage.CompressStyle.QUALITY//质量压缩

        val web = UMWeb("https://api.picbook-share.example/picBook.html?pictureBookId=" + bookId)
        web.setTitle(title)//标题
        web.setThumb(image)  //缩略图
        web.setDescription(des)//描述
        ShareAction(this)
                .setPlatform(type)
                .withMedia(web)
                .setCallback(shareListener)//回调监听器
                .share()
    }

    private fun getPictureBookDetail() {
        if (bookId != -1) {
            // An error is only printed, so the screen keeps whatever a previous load set.
            bindThreadAndLifeCycle(ServiceManager.pictureBookService.getPictureBookDetail(PreferenceUtil.getUserInfo()?.token ?: "", bookId, classId), this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                            },
                            onNext = {
                                it.handleResult { resp ->
                                    resp?.let {
                                        scoreStatus = resp.pictureBookDetail.scoreStatus
                                        cover = resp.pictureBookDetail.cover
                                        title = resp.pictureBookDetail.title
                                        des = resp.pictureBookDetail.description
                                        picture_book_topBar.setTitle(title)
                                        Glide.with(this).load(cover).into(rivPictureBookCover)
                                        // tvTodayWork is shown only when homeworkSign is 1 and the
                                        // user's role is 1; every other case hides it.
                                        if (resp.pictureBookDetail.homeworkSign == 1) {
                                            if (userInfo == null) {
                                                tvTodayWork.visibility = View.GONE
                                            } else if (userInfo!!.role == 1) {
                                                tvTodayWork.visibility = View.VISIBLE
                                                if (resp.pictureBookDetail.homeworkSign == 1)
                                                    tvTodayWork.text = resources.getString(R.string.today_work)
                                                else tvTodayWork.text = resources.getString(R.string.works)

                                            } else {
                                                tvTodayWork.visibility = View.GONE
                                            }
                                        } else {
                                            tvTodayWork.visibility = View.GONE
                                        }
                                        tvTitle.text = resp.pictureBookDetail.title
                                        tvSubTitle.text = resp.pictureBookDetail.description
                                        // Any value other than 1 counts as not favorited, and the
                                        // top-bar icon is chosen to match.
                                        isFavorite = resp.pictureBookDetail.isFavorite == 1
                                        if (resp.pictureBookDetail.isFavorite == 1) picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.top_collect_icon))
                                        else picture_book_topBar.findViewById<ImageView>(R.id.toLeftActionRight).setImageDrawable(resources.getDrawable(R.drawable.collect_icon))
                                        // When the response has no products, the bottom area's
                                        // visibility and the adapter's current data are left
                                        // unchanged.
                                        if (resp.productList.isNotEmpty()) {
                                            rlBookDetailBottom.visibility = View.VISIBLE
                                            // 最多展示前5个作品
                                            if (resp.productList.size > 5) {
                                                products = arrayListOf()
                                                for (i in 0 until 5) {
                                                    products.add(resp.productList[i])
                                                }
                                            } else products = resp.productList as ArrayList<Product>
                                            listOfWorkAdapter.setNewData(products)
                                            products = resp.productList as ArrayList<Product>

                                            // The listener reads the products field when clicked,
                                            // so after a refresh it passes the latest full list.
                                            tvMore.setOnClickListener {
                                                toMorePage(products)
                                            }
                                        }
                                        // An empty page list in a later response keeps the pages
                                        // from an earlier load.
                                        if (resp.pages.isNotEmpty()) {
                                            pages = resp.pages as ArrayList<Page>
                                        }
                                    }
                                }
                            }
                    )
        }
    }

    /**
     * The guard checks the bookId field, not the bId argument, which is what gets passed to the
     * launch.
     */
    private fun read(pageList: ArrayList<Page>, bId: Int) {

        if (bookId != -1) {
            ReadPictureBookActivity.studentReadBookLaunch(this, pageList, bId, 0, index, classId, 1)
        }

    }

    /**
     * Creates a product for this book first; the response data is converted to an Int and passed
     * to the reading screen as the new product's id, and an error only prints, with no launch.
     */
    private fun followRead(pageList: ArrayList<Page>, bID: Int) {
        if (bookId != -1) {
            bindThreadAndLifeCycle(ServiceManager.productService.createProduct(CreateProductReq(PreferenceUtil.getUserInfo()?.token ?: "", bookId)), this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                            },
                            onNext = {
                                ReadPictureBookActivity.studentFollowReadBookLaunch(this, pageList, bID, 1, it.data!!.toInt(), index, classId, 1, scoreStatus)
                            }
                    )
        }
    }

    /**
     * Hands the list to ProductListActivity as a parcelable extra; it is called with the full
     * product list, not the trimmed one.
     */
    fun toMorePage(productList: ArrayList<Product>) {
        startActivity(
                Intent(this, ProductListActivity::class.java)
                        .putParcelableArrayListExtra("key_product_list", productList)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the Umeng share API so it can handle results from the
        // platform screens it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
