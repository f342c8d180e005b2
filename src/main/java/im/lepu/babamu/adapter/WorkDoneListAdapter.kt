/*
 * Binds each DoneBean to a row showing the nickname, title, done ratio, avatar and a state label.
 * When isDone is 1, the row shows the completed label and the arrow. For 0, any other value or a
 * null item, it shows the unfinished label and hides the arrow.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.DoneBean

/**
 * Description: 作业 -- 完成情况列表
 */
class WorkDoneListAdapter(data: List<DoneBean>?) : BaseQuickAdapter<DoneBean, BaseViewHolder>(R.layout.item_work_done, data) {
    override fun convert(helper: BaseViewHolder, item: DoneBean?) {
        helper.setText(R.id.tvName, item?.nickname)
        helper.setText(2131297169, item?.title)
        helper.setText(R.id.tvProgress, item?.doneRatio)
        // 完成状态 0 未完成  1已完成
        if (item?.isDone == 1) {
            helper.setText(R.id.tvState, "已完成")
            helper.setVisible(R.id.ivArrow, true)
        } else {
            helper.setText(R.id.tvState, "未完成")
            helper.setVisible(R.id.ivArrow, false)
        }
        Glide.with(mContext).load(item?.avatar).into(helper.getView<ImageView>(2131296549))
    }
}
