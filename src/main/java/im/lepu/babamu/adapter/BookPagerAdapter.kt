/*
 * Shows an e-book's pages in a ViewPager, each page an image scaled to fit a fixed container with
 * invisible, tappable bubble views laid over it. The host must call setContainerWH, setPagesMap
 * and setViewClick before pages are built or tapped. instantiateItem builds each page and stores
 * its bubble views in viewMap by position and bubbleId. The click listeners and the showBubble,
 * dismissBubble and dismissBubbleImmediately methods then change those views' alpha, and report
 * taps through the ViewClick callback.
 */
package im.lepu.babamu.adapter

import android.animation.ObjectAnimator
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.luck.picture.lib.tools.ScreenUtils

import im.lepu.babamu.R
import im.lepu.babamu.bean.Bubble
import im.lepu.babamu.bean.Page
import im.lepu.babamu.view.BaseActivity

@Suppress("PreferKotlinClass")
//普通翻页 自动播放 电子书 中的ViewPager 适配器
class BookPagerAdapter(context: BaseActivity, pages: List<Page>) : PagerAdapter(){

    private var pageList: List<Page> = pages  // 电子书所有页的 原始数据
    private var ctx: BaseActivity = context  // 上下文

    /**
     * Filled by instantiateItem: position → (bubbleId → bubble view), so the bubble methods can
     * find a view from a position and a bubbleId.
     */
    private var viewMap = HashMap<Int, HashMap<Int, View>>() // 某一页 及其对应所有气泡 以及 气泡对应的view

    @set:JvmName("assignPagesMap") var pagesMap = HashMap<Int,Float>() // 某一页 所对应的 图片 宽高比 key: 页的pageId  value:宽/高
    private var containerW = 0 // 容器宽度
    private var containerH = 0 // 容器高度
    private var clickedMap = HashMap<Int,Int>() // 某一页 是否点击过 1表示点击过  key: 页的position  value: 1
    private var productType = 0 // 电子书类型 0 普通故事书  1表示有声书

    fun setProductType(productType: Int){
        this.productType = productType
    }

    fun setPagesMap(pagesMap: HashMap<Int,Float>){
        this.pagesMap = pagesMap
    }

    //设置容器 宽高 用于存放图片及气泡
    fun setContainerWH(w: Int,h:Int){
        containerW = w
        containerH = h
    }

    /**
     * instantiateItem returns the FrameLayout itself as the page key, so a plain equality check is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return pageList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }


    // 复写instantiateItem  添加view 及其 点击事件
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page root fills the pager; the image and bubbles are placed inside it.
        val frameLayoutLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        val frameLayout = FrameLayout(container.context)
        frameLayout.layoutParams = frameLayoutLayoutParams

        val image = ImageView(frameLayout.context)
        // Example: a 1080x1920 container gives 0.5625. A page ratio of 0.75 is wider, so the image
        // is 1080x1440; a ratio of 0.5 gives 960x1920.
        val containerRatio = 1f * containerW / containerH // 容器宽高比
        // pagesMap must hold an entry for this page's pageId before the page is built, or the !!
        // throws.
        val pageRatio = pagesMap[pageList[position].pageId]!!// 当前图片宽高比
        val imgW: Int
        val imgH: Int
        if(pageRatio > containerRatio){ // 图片的比例 较 容器的比例 更宽一些 ，则以容器宽度为基准 等比例确定高度
            imgW = containerW
            imgH = (containerW/pageRatio).toInt()
        }
        else{ // 图片的宽高比 较小或者与容器宽高比相同，则以容器高度为基准 等比例确定宽度
            imgH = containerH
            imgW = (containerH*pageRatio).toInt()
        }

        val lp = FrameLayout.LayoutParams(imgW, imgH)

        lp.gravity = Gravity.CENTER
        image.layoutParams = lp
        // TextUtils.isEmpty is true for null or "", so pageUrl is used when picture is missing.
        val picUrl: String?
        if(!TextUtils.isEmpty(pageList[position].picture)){
            picUrl = pageList[position].picture
        }
        else{
            picUrl = pageList[position].pageUrl
        }
        Glide.with(ctx).load(picUrl).into(image)

        // The image is added first so every bubble added after it lies on top and gets the taps.
        frameLayout.addView(image)
        val viewList = HashMap<Int,View>()

        for (bubble in pageList[position].bubbles) {

            // Width scales with the screen width but height with containerH. For example,
            // bubble.width 0.2 on a 1080 px wide screen gives 216 px.
            val vW = bubble.width * ScreenUtils.getScreenWidth(ctx)
            val vH = bubble.height * containerH
            val view = View(container.context)
            // Bubbles are placed from the top-left of the page by margins taken from their
            // fractional coordinates.
            var vlp = FrameLayout.LayoutParams(vW.toInt(), vH.toInt())

            val x = ScreenUtils.getScreenWidth(ctx) * bubble.xCoordinate
            val y = containerH * bubble.yCoordinate
            vlp.topMargin = y.toInt()
            vlp.leftMargin = x.toInt()
            vlp.rightMargin = 0
            vlp.bottomMargin = 0

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    click?.let {
                        // The bubble click reports the bubble's resource and then reveals it with
                        // showBubble.
                        var type = bubble.fileType // 资源类型 1图片 2音频 3视频 4pdf
                        var fileUrl = bubble.file // 资源路径

                        val isRead = bubble.isRead
                        // For product type 1, bubbleType and recording are sent in place of
                        // fileType and file.
                        if(productType==1){ // 有声书 请求部分字段的名字 传递不一样
                            type = bubble.bubbleType
                            fileUrl = bubble.recording
                        }
                        click.clickView(isRead,type,fileUrl,bubble.bubbleId,position)
                        showBubble(position,bubble.bubbleId) // 点击后显示该气泡
                    }
                }

            })
            if(hasBubble){
                view.background = ctx.resources.getDrawable(R.drawable.bubble_bg)
            }

            view.layoutParams = vlp
            frameLayout.addView(view)
            viewList.put(bubble.bubbleId,view)

            // Bubbles start fully transparent but still receive taps; showBubble and pageClick
            // later raise alpha.
            view.alpha = 0f
        }

        // A tap outside any bubble plays the hint animation first and then marks the position as
        // clicked.
        frameLayout.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // 1 所有气泡的 显示小动画效果
                // 2 记录对应的点击播放状态 clickedMap.put(position,1)
                pageClick(position)  // 先弹出气泡 再记录点击状态
                clickedMap.put(position,1)
            }
        })

        viewMap.put(position,viewList)
        container.addView(frameLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return frameLayout
    }

    /**
     * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged, which
     * also rebuilds viewMap.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }


    // 点击事件回调
    interface ViewClick {
        // 无气泡的点击事件 用于做翻页的功能
        fun clickOther()
        // 有气泡的点击事件  fileType文件类型  fileUrl文件路径
        fun clickView(isRead: Int,fileType:Int,fileUrl:String,bubbleId:Int,position: Int)
    }
    /**
     * lateinit: must be set before any page or bubble tap, or reading it throws.
     */
    lateinit var click: ViewClick
    var viewClick: ViewClick
        get() = click
        @JvmName("assignViewClick") set(value) { click = value }
    fun setViewClick(viewClick: ViewClick){
        this.click = viewClick
    }

    /**
     * When false, no bubble background is drawn and all bubble animation methods return early.
     */
    private var hasBubble = true // 是否显示气泡

    // 点击页面 未显示的气泡播放一次动画
    private fun pageClick(position: Int) {

        if(hasBubble) {
            // 0 1刚出现  0.6 慢有消失  1  0  透
            // 总动画时间 2.5秒
            val views = viewMap[position]!!
            for ((k,view) in views) {
                if (view.alpha == 0f) {
                    val alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 0.6f, 1f, 0f)
                    alphaAnim.setDuration(2500)
                    alphaAnim.start()
                }
            }
        }
        click.clickOther()
    }

    /**
     * Fades a visible bubble from 1 to 0 in 50 ms; a position or bubbleId of -1 means there is
     * nothing to do.
     */
    fun dismissBubble(position: Int,bubbleId: Int) {

        if(!hasBubble){ return }
        if(bubbleId == -1||position == -1){return}
        val views = viewMap[position]!!
        val view = views[bubbleId]!!

        if (view.alpha>0f){
            // alpha 由 1 变 0
            val alphaAnim = ObjectAnimator.ofFloat(views[bubbleId], "alpha", 1f, 0f)
            alphaAnim.setDuration(50)
            alphaAnim.start()
        }

    }

    /**
     * Reveals a hidden bubble with a 50 ms 0→1→0.6→1 flash and leaves it visible; a bubble that is
     * already showing is left alone.
     */
    fun showBubble(position: Int,bubbleId: Int){
        // 点击气泡时机
        if(!hasBubble){ return }
        if(bubbleId == -1||position == -1){return}

        val views = viewMap[position]!!
        val view = views[bubbleId]!!
        if (!(view.alpha>0f)){
            // alpha 由 0 变 1
            val alphaAnim = ObjectAnimator.ofFloat(views[bubbleId], "alpha", 0f,1f,0.6f,1f)
            alphaAnim.setDuration(50)
            alphaAnim.start()
        }
    }

    /**
     * Same lookup rules as dismissBubble, but sets alpha to 0 at once with no animation.
     */
    fun dismissBubbleImmediately(position: Int,bubbleId: Int){

        if(!hasBubble){ return }
        if(bubbleId == -1||position == -1){return}
        val views = viewMap[position]!!
        val view = views[bubbleId]!!
        view.alpha = 0f // 立刻消失
    }
}
