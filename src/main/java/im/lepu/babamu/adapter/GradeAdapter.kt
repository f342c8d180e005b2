/*
 * Renders a rating row with one star per Boolean: true shows an orange star and false a grey one.
 * BaseQuickAdapter inflates item_grade and calls convert for each item.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R

class GradeAdapter(data: MutableList<Boolean>?) :
    BaseQuickAdapter<Boolean, BaseViewHolder>(R.layout.item_grade, data) {
    override fun convert(helper: BaseViewHolder?, item: Boolean?) {
        // A null item leaves the recycled star image unchanged.
        item?.run {
            if (item) {
                helper?.getView<ImageView>(R.id.ivGradeStatus)?.setImageResource(R.drawable.pfstar_orange_icon)
            } else {
                helper?.getView<ImageView>(R.id.ivGradeStatus)?.setImageResource(R.drawable.pfstar_grey_icon)
            }
        }
    }

}
