/*
 * Binds each LevelItem to an item_main_level row: Glide loads the item's cover into the image
 * view, the level number is shown as text, and the top marker image is made visible.
 */
package im.lepu.babamu.adapter

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.LevelItem

class MainLevelListAdapter(data: List<LevelItem>?) : BaseQuickAdapter<LevelItem, BaseViewHolder>(R.layout.item_main_level, data){

    /**
     * Holds the normal drawables for levels one to eight in order; resCheckedIds holds the hover
     * drawable for the same level at the same index.
     */
    val resNormalIds = arrayOf(R.drawable.level01, R.drawable.level02, R.drawable.level03, R.drawable.level04,
            R.drawable.level05, R.drawable.level06, R.drawable.level07, R.drawable.level08).toIntArray()
    val resCheckedIds = arrayOf(R.drawable.level01_hover,
            R.drawable.level02_hover,
            R.drawable.level03_hover,
            R.drawable.level04_hover,
            R.drawable.level05_hover,
            R.drawable.level06_hover,
            R.drawable.level07_hover,
            R.drawable.level08_hover
    ).toIntArray()

    override fun convert(helper: BaseViewHolder, item: LevelItem) {
        Glide.with(mContext).load(item.cover).into(helper.getView<ImageView>(R.id.rivLevelCover))
        // For example, an item whose level is 3 shows "level 3".
        helper.setText(R.id.tv_item_level, "level ${item.level}")
        helper.getView<ImageView>(R.id.iv_level_top).visibility = View.VISIBLE
    }
}
