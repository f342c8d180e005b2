/*
 * Shows the liked-products list, where each row gets the author's nickname, creation time, like
 * and comment counts and avatar. The first three adapter positions also show first, second and
 * third place icons. BaseQuickAdapter inflates item_list_of_product and calls convert for each row
 * it binds.
 */
package im.lepu.babamu.adapter

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.Product

import org.jetbrains.anko.imageResource

/**
 * 作品展示-推荐 主页    点赞榜
 */
class ListProductAdapter(data:List<Product>?)
    :BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_list_of_product,data){

    override fun convert(helper: BaseViewHolder?, item: Product?) {

        helper?.setText(R.id.tvNickName, item?.nickname)
        helper?.setText(R.id.tvCreateTime, item?.createTime)
        // The string template turns each count into text; with a null item the row shows the text
        // null.
        helper?.setText(R.id.tvPraiseSize, "${item?.likeCount}")
        helper?.setText(R.id.tvCommentSize, "${item?.commentCount}")

        GlideApp.with(mContext)
                .load(item?.avatar)
                .into(helper?.getView<ImageView>(R.id.rivAvatar)!!)

        // An equality check that holds proves helper is not null, which lets the branch call
        // getView without a null check.
        if ((helper?.adapterPosition == 0)) {
            helper.getView<ImageView>(R.id.ivRank).visibility = View.VISIBLE
            helper.getView<ImageView>(R.id.ivRank).imageResource = R.drawable.first_icon

        }else if ((helper?.adapterPosition == 1)) {
            helper.getView<ImageView>(R.id.ivRank).visibility = View.VISIBLE
            helper.getView<ImageView>(R.id.ivRank).imageResource = R.drawable.second_icon

        }else if ((helper?.adapterPosition == 2)) {
            helper.getView<ImageView>(R.id.ivRank).visibility = View.VISIBLE
            helper.getView<ImageView>(R.id.ivRank).imageResource = R.drawable.third_icon

        }else{
            // GONE, unlike INVISIBLE, takes the icon's space out of the layout, and resetting it
            // here clears a medal left on a recycled row.
            helper?.getView<ImageView>(R.id.ivRank)?.visibility = View.GONE
        }
    }
}
