/*
 * Shows a ranking of products, where each row gets the author's nickname and avatar and the first
 * three adapter positions also get first, second and third place icons. BaseQuickAdapter inflates
 * item_list_of_work and calls convert for each row it binds.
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
 * 作品榜单
 */
class ListOfWorkAdapter(data:List<Product>?)
    :BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_list_of_work,data){

    override fun convert(helper: BaseViewHolder?, item: Product?) {

        helper?.setText(R.id.tvNickName, item?.nickname)

        GlideApp.with(mContext)
                .load(item?.avatar)
                .into(helper?.getView<ImageView>(R.id.rivAvatar)!!)


        // Comparing with 0 is only true when helper is not null, so Kotlin smart-casts helper
        // inside this branch and the later ones.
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
            // Rows are recycled, so below the top three the rank icon must be hidden again;
            // INVISIBLE keeps the icon's space in the layout.
            helper?.getView<ImageView>(R.id.ivRank)?.visibility = View.INVISIBLE
        }

    }

}
