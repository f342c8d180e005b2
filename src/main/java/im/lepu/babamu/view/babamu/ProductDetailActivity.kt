/*
 * Shows one product's detail screen. It loads the product by the id from the launching intent,
 * fills in the cover, author, counts and like/comment/favorite icons, and lets the user read,
 * comment on, like, favorite or share it. onCreate reads the intent extras, wires the listeners
 * and requests the detail; the response is copied into fields that later click handlers read at
 * click time (doShare, praise, the comment icon, the in-app share). Comment and delete-comment
 * events on RxBus trigger a full reload. Liking updates local state and posts an event on RxBus
 * instead of reloading. Share outcomes arrive through shareListener, which relies on
 * onActivityResult forwarding to UMShareAPI.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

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
import im.lepu.babamu.bean.LikeProductReq
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.Page
import im.lepu.babamu.bean.Product
import im.lepu.babamu.bean.ProductDetailResp
import im.lepu.babamu.event.CommentEvent
import im.lepu.babamu.event.DelCommentEvent
import im.lepu.babamu.event.PraiseEvent
import im.lepu.babamu.event.UnPraiseEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.discover.ShareUrlMessage

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_product_cover.*

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ProductDetailActivity : BaseActivity() {

    /**
     * -1 means no product id was passed; getPictureBookDetail, the read tap and read() do nothing
     * while it stays -1.
     */
    var pId = -1
    private var products = ArrayList<Product>()
    /**
     * Nullable because getParcelableArrayListExtra returns null when the extra is absent;
     * getPictureBookDetail may later replace it with the response's pages.
     */
    internal var pages: ArrayList<Page>? = ArrayList()

    private val shareBottomSheet = ShareBottomSheet()

    /**
     * cover, title and des are overwritten by each detail response and used as the share card's
     * image, title and description.
     */
    internal var cover = ""
    internal var title = ""
    internal var des = ""
    /**
     * Mirrors the server's favorite flag on load, then is flipped locally after each successful
     * favorite call, so the icon follows this field.
     */
    internal var isFavorite = false
    /**
     * comment and like hold the server's 0/1 flags, where 1 means the user has already commented
     * or liked.
     */
    var comment = 0
    internal var commentCount = 0
    /**
     * praise() changes like and likeCount locally rather than reloading; e.g. like 0 and likeCount
     * 4 become 1 and 5 after a successful call.
     */
    var like = 0
    internal var likeCount = 0

    /**
     * Assigned only in a successful detail callback, and the comment-icon listener that reads it
     * is attached in that same callback.
     */
    internal lateinit var detail: ProductDetailResp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_cover)
        pId = intent.getIntExtra("key_pid", -1)
        pages = intent.getParcelableArrayListExtra("key_page_list")
        // Defaults to 0 when the launcher passes no book index.
        index=intent.getIntExtra("key_book_index",0)
        initListener()
        getPictureBookDetail()
        // bindUntilEvent disposes the subscription at ON_DESTROY. Both comment events refetch the
        // whole detail so the comment count, icon and isComment flag match the server.
        RxBus.toObservable().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe {
            if (it is CommentEvent) {
                getPictureBookDetail()
            } else if (it is DelCommentEvent) {
                getPictureBookDetail()
            }
        }
        // The favorite request sends the user's token, or an empty string when no user is stored.
        // The local flag and icon change only inside handleNoDataResult, so a failed request
        // leaves them as they were, and onError shows a toast instead.
        productTopBar.setOnToLeftRightClickCallback {
            ServiceManager.productService
                    .favoriteProduct(LikeProductReq(PreferenceUtil.getUserInfo()?.token ?: "", pId))
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                toast(getString(R.string.favorite_failed))
                            },
                            onNext = {
                                it.handleNoDataResult {
                                    isFavorite = !isFavorite
                                    if (isFavorite) {
                                        productTopBar.findViewById<ImageView>(R.id.toLeftActionRight)
                                                .setImageDrawable(resources.getDrawable(R.drawable.top_collect_icon))
                                    } else {
                                        productTopBar.findViewById<ImageView>(R.id.toLeftActionRight)
                                                .setImageDrawable(resources.getDrawable(R.drawable.collect_icon))
                                    }
                                }
                            }
                    )

        }
    }

    /**
     * Wires handlers that read fields such as pId, pages, title and cover at click time, so they
     * see whatever the latest detail load stored.
     */
    private fun initListener() {
        ivWatchProduct.setOnClickListener {
            if (pId != -1) {
                // `pages` holds the intent list, replaced by non-empty `bubblePages` once the
                // detail loads; with neither (most callers pass no list) a tap opens nothing.
                pages?.let { read(it,pId) }
            }
        }
        // The comment list receives the product id under the same "key_pid" key this activity
        // reads.
        llComment.setOnClickListener {
            startActivity(Intent(this, CommentListActivity::class.java).putExtra("key_pid", pId))
        }
        // The right button of the top bar opens the share sheet; its item clicks are handled in
        // the callback below.
        productTopBar.setOnRightClickCallback {
            shareBottomSheet.show(supportFragmentManager, "ShareSheet")
        }
        // Each platform item starts a share through doShare and then closes the sheet.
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
                // The sheet is dismissed before the login check. With no stored user or token the
                // login screen opens, and return@OnClickListener leaves only this click handler.
                R.id.llbbm -> {
                    shareBottomSheet.dismiss()
                    if (PreferenceUtil.getUserInfo()?.token == null){
                        startActivity<LoginActivity>()
                        return@OnClickListener
                    }
                    ShareUrlMessage.obtain(title, des, "https://api.picturebook.example/picProduct.html?productId=$pId", cover, "[作品分享]")
                            .sendToBaBaMu(this)
                }
                R.id.ivClose -> shareBottomSheet.dismiss()
            }
        })
    }

    /**
     * The later compressStyle assignment replaces the earlier one, so QUALITY is the style in
     * effect. The card links to the product page for pId, with the cover URL as its thumbnail.
     */
    private fun doShare(type: SHARE_MEDIA) {
        val image = UMImage(this, cover)
        image.compressStyle = UMImage.CompressStyle.SCALE//大小压缩
        image.compressStyle = UMImage.CompressStyle.QUALITY//质量压缩
        val web = UMWeb("https://api.picturebook.example/picProduct.html?productId=$pId")
        web.setTitle(title)//标题
        web.setThumb(image)  //缩略图
        web.setDescription(des)

        // The outcome is delivered to shareListener.
        ShareAction(this).setPlatform(type)
                .withMedia(web)
                .setCallback(shareListener)
                .share()
    }

    /**
     * Uses an empty token when no user is stored. A null payload is skipped by the let call. Each
     * reload sets the icon click listeners again, replacing the earlier ones, so repeated loads do
     * not add duplicate handlers.
     */
    private fun getPictureBookDetail() {
        if (pId != -1) {
            ServiceManager.productService
                    .getProductDetail((PreferenceUtil.getUserInfo()?.token ?: ""), pId)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(
                            onError = { it.printStackTrace() },
                            onNext = {
                                it.handleResult {
                                    it?.let { resp ->
                                        detail = resp
                                        cover = resp.cover
                                        title = resp.title
                                        des = resp.description
                                        Glide.with(this).load(resp.cover).into(rivProductPictureBookCover)
                                        Glide.with(this).load(resp.producterAvatar).into(ivAvatar)
                                        tvProductTitle.text = resp.title
                                        tvProductSubTitle.text = resp.description
                                        productTopBar.setTitle(resp.title)
                                        tvName.text = resp.producterNickname
                                        tvTime.text = resp.createTime
                                        tvThumb.text = resp.likeCount.toString()
                                        tvComment.text = resp.commentCount.toString()
                                        commentCount = resp.commentCount
                                        like = resp.isLike
                                        likeCount = resp.likeCount
                                        // Any value other than exactly 1 is treated as not
                                        // favorited.
                                        isFavorite = resp.isFavorite == 1
                                        if (resp.isFavorite == 1) {
                                            productTopBar.findViewById<ImageView>(R.id.toLeftActionRight)
                                                    .setImageDrawable(resources.getDrawable(R.drawable.top_collect_icon))
                                        } else {
                                            productTopBar.findViewById<ImageView>(R.id.toLeftActionRight)
                                                    .setImageDrawable(resources.getDrawable(R.drawable.collect_icon))
                                        }
                                        // isLike selects the filled or outline praise icon;
                                        // praise() swaps the same two drawables when it toggles.
                                        if (resp.isLike == 1) {
                                            ivPraise.imageResource = R.drawable.ydz_big_icon
                                        } else {
                                            ivPraise.imageResource = R.drawable.wdz_big_icon
                                        }
                                        ivPraise.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                praise()
                                            }
                                        })
                                        comment = resp.isComment
                                        if (resp.isComment == 1) {
                                            ivComment.imageResource = R.drawable.ypl_big_icon
                                        } else {
                                            ivComment.imageResource = R.drawable.wpl_big_icon
                                        }
                                        // The comment icon checks the stored comment flag at click
                                        // time: 0 opens the editor for this product, and any other
                                        // value opens the user's own comment, passing the loaded
                                        // detail.
                                        ivComment.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                if (comment == 0) {
                                                    startActivity(Intent(this@ProductDetailActivity, CommentActivity::class.java).putExtra("key_pid", pId))
                                                } else {
                                                    startActivity(Intent(this@ProductDetailActivity, MyCommentActivity::class.java).putParcelableArrayListExtra("key_prsp", arrayListOf(detail)).putExtra("key_pid",pId))
                                                }
                                            }
                                        })
                                        // An empty bubblePages keeps the list that came with the
                                        // intent, so the read button does not lose pages it
                                        // already had.
                                        if (resp.bubblePages.isNotEmpty()) {
                                            pages = resp.bubblePages as ArrayList<Page>
                                        }
                                    }
                                }
                            }
                    )
        }
    }

    /**
     * Does nothing unless a user with a non-null token is stored. Whether this counts as liking or
     * unliking is decided by the local like flag, not by the server's reply.
     */
    internal fun praise() {
        var user = PreferenceUtil.getUserInfo()
        if (user != null) {
            val token = user.token
            if (token != null) {
                ServiceManager.productService
                        .likeProduct(LikeProductReq(token, pId))
                        .bindThreadAndLifeCycle(this)
                        .subscribeBy(
                                onError = { it.printStackTrace() },
                                onNext = {
                                    it.handleNoDataResult {
                                        if (like == 1) {
                                            ivPraise.imageResource = R.drawable.wdz_big_icon
                                            like = 0
                                            likeCount -= 1
                                            tvThumb.text = "" + likeCount
                                            // The events carry pId so other screens can update
                                            // their own like state.
                                            RxBus.send(UnPraiseEvent(pId))
                                        } else {
                                            ivPraise.imageResource = R.drawable.ydz_big_icon
                                            like = 1
                                            likeCount += 1
                                            tvThumb.text = "" + likeCount
                                            RxBus.send(PraiseEvent(pId))
                                        }
                                    }
                                })
            }
        }
    }

    /**
     * Receives the result of every share started by doShare. A failure is only logged, and
     * onResult and onCancel each show a toast.
     */
    private val shareListener = object : UMShareListener {

        override fun onStart(platform: SHARE_MEDIA?) {

        }

        override fun onResult(platform: SHARE_MEDIA?) {
            toast("分享成功")
        }

        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            LogUtil.e("umeng", "$throwable")
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
            toast("分享失败")
        }
    }

    /**
     * The share SDK needs the activity result forwarded to UMShareAPI to learn the result from the
     * platform app and call shareListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    private var books = ArrayList<MyPictureBook>()
    private var listOfWorkAdapter = ListOfWorkAdapter(null)

    private var index=0

    /**
     * Opens the reader with the given pages and id, passing the loaded title. It then broadcasts
     * the stop-audio action so other audio stops while the book plays.
     */
    private fun read(pageList: ArrayList<Page>, bID: Int) {
        if (pId != -1) {
            ReadPictureBookActivity.productToReadBookLaunch(this,pageList,bID,0,1,title)
            sendBroadcast(Intent().setAction("com.im.babamu.action.stopaudio"))
        }
    }

    /**
     * Opens the product list screen, passing the products under the "productList" key.
     */
    private fun toMorePage(products: ArrayList<Product>) {
        startActivity(Intent(this, ProductListActivity::class.java).putParcelableArrayListExtra("productList", products))
    }

}
