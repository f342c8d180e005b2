/*
 * Lists picture books mixed with time headers. BaseMultiItemQuickAdapter reads each item's type
 * and inflates the layout registered for that type in init. Title items show only their time.
 * Content items show a cover, title, description and ratio, and a tap on the card is reported as a
 * child click.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.WorkResp

/**
 * Description: 作业页面日历列表
 */
class WorkListAdapter(data: List<WorkResp.PictureBooksBean>?)
    : BaseMultiItemQuickAdapter<WorkResp.PictureBooksBean, BaseViewHolder>(data) {

    init {
        addItemType(WorkResp.PictureBooksBean.TITLE, R.layout.item_work_section_title) //标题布局
        addItemType(WorkResp.PictureBooksBean.CONTENT, R.layout.item_work_section_content) //内容布局
    }

    override fun convert(helper: BaseViewHolder?, item: WorkResp.PictureBooksBean?) {
        // A null holder ends binding early, and a type other than TITLE or CONTENT binds nothing.
        val itemViewType = helper?.itemViewType ?: return
        when (itemViewType) {
            WorkResp.PictureBooksBean.TITLE -> helper.setText(R.id.tvTime, item?.time)
            WorkResp.PictureBooksBean.CONTENT -> {
                Glide.with(mContext).load(item?.cover)
                        .into(helper.getView<ImageView>(2131296420)!!)
                helper.setText(2131297169, item?.title)
                helper.setText(R.id.tvContent, item?.description)
                helper.setText(R.id.tvProgress, item?.ratio)
                helper.addOnClickListener(R.id.card_view)
            }
        }
    }
}
