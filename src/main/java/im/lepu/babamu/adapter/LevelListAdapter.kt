/*
 * Binds each LevelItem to an item_level row through BaseQuickAdapter, which inflates the layout
 * and calls convert once per item being shown. convert loads the level cover with Glide, writes
 * the level label and shows the top marker.
 */
package im.lepu.babamu.adapter

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.LevelItem

class LevelListAdapter(data: List<LevelItem>?) : BaseQuickAdapter<LevelItem, BaseViewHolder>(R.layout.item_level, data) {

    val resNormalIds = intArrayOf(
            R.drawable.level01,
            R.drawable.level02,
            R.drawable.level03,
            R.drawable.level04,
            R.drawable.level05,
            R.drawable.level06,
            R.drawable.level07,
            R.drawable.level08
    )
    val resCheckedIds = intArrayOf(
            R.drawable.level01_hover,
            R.drawable.level02_hover,
            R.drawable.level03_hover,
            R.drawable.level04_hover,
            R.drawable.level05_hover,
            R.drawable.level06_hover,
            R.drawable.level07_hover,
            R.drawable.level08_hover
    )

    override fun convert(helper: BaseViewHolder, item: LevelItem) {



        Glide
                .with(mContext)
                .load(item.cover)
                .into(helper.getView<ImageView>(R.id.rivLevelCover))

        // With item.level equal to 3 the label reads "level 3".
        helper.setText(R.id.tv_item_level, "level " + item.level)
        // The top marker is made visible on every bind, so no row is ever left with it hidden.
        var ivLevelTop:ImageView = helper.getView(R.id.iv_level_top)
        ivLevelTop.visibility = View.VISIBLE
    }
}
