/*
 * Binds each class to a row with the same texts as the detail list, and also sizes the row's
 * image. The image width is the screen width minus 65dp, divided by 3.5. reCalculateImage keeps
 * the fixed 280 by 280 aspect ratio, so the image stays square, and then adds horizontal room to
 * the view.
 */
package im.lepu.babamu.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import im.lepu.babamu.R
import im.lepu.babamu.bean.ClassResp
import im.lepu.babamu.util.DisplayUtil

class ClassListAdapter(data:List<ClassResp>?) : BaseQuickAdapter<ClassResp,BaseViewHolder>(R.layout.item_class_list,data) {
    override fun convert(helper: BaseViewHolder?, item: ClassResp?) {
        helper?.setText(R.id.tv_class,"${item?.number}班")
        helper?.setText(R.id.tv_class_detail,item?.name)
        val imageView =  helper?.getView<View>(R.id.iv_class)
        val width: Int = DisplayUtil.getScreenWidth(mContext)
        // Example: on a 1080 px screen where 65dp comes to 195 px, the width is (1080 - 195) / 3.5
        // = 252.
        reCalculateImage(imageView, 280, 280, ((width - DisplayUtil.dip2px(mContext, 65F)) / 3.5F).toInt())
    }

    /**
     * 图片等比例缩放
     *
     * @param view        控件
     * @param picWidth    图片宽度
     * @param picHeight   图片高度
     * @param imgWidth    ImageView的宽度
     * @return 缩放后的宽和高
     */
    fun reCalculateImage(view: View?, picWidth: Int, picHeight: Int, imgWidth: Int): IntArray {

        val rWidth = imgWidth
        // Height is scaled by the same ratio as width; for 280x280 and imgWidth 252 the ratio is
        // 0.9, which gives height 252.
        val ratio = rWidth.toFloat() / picWidth
        val rHeight = (picHeight * ratio).toInt()
        val layoutParams = view?.layoutParams
        // Only the width gets the extra 15dp, while the returned array keeps the unpadded width;
        // if the view or its layoutParams is null, nothing is set but the sizes are still
        // returned.
        layoutParams?.width = rWidth + DisplayUtil.dip2px(mContext, 15F)
        layoutParams?.height = rHeight
        view?.layoutParams = layoutParams
        return intArrayOf(rWidth, rHeight)
    }
}
