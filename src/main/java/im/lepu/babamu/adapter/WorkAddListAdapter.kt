/*
 * Renders the picture-book list used when adding homework. An item with isAdd true is drawn as an
 * add tile using tj_img, with its delete icon and texts hidden. Any other item shows its cover,
 * title, description and delete icon. The image is a child click on every row, while the delete
 * icon is one only on book rows.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.WorkResp

/**
 * Description: 布置作业--添加绘本列表
 */
class WorkAddListAdapter(data: List<WorkResp.PictureBooksBean>?) : BaseQuickAdapter<WorkResp.PictureBooksBean, BaseViewHolder>(R.layout.item_add_work, data) {
    override fun convert(helper: BaseViewHolder, item: WorkResp.PictureBooksBean) {
        helper.addOnClickListener(2131296555)
        when (item.isAdd) {
            true -> {
                Glide.with(mContext)
                        .load(R.drawable.tj_img)
                        .into(helper.getView<ImageView>(2131296555))

                // Both branches set every visibility, because rows are recycled and a book row's
                // views would otherwise stay visible on an add tile.
                helper.setGone(R.id.ivDelete, false)
                helper.setGone(2131297169, false)
                helper.setGone(R.id.tvDesc, false)
            }
            else -> {
                Glide.with(mContext)
                        .load(item.cover)
                        .into(helper.getView<ImageView>(2131296555))

                helper.setGone(R.id.ivDelete, true)
                helper.setText(2131297169, item.title)
                helper.setText(R.id.tvDesc, item.description)


                helper.setGone(2131297169, true)
                helper.setGone(R.id.tvDesc, true)
                helper.addOnClickListener(R.id.ivDelete)
            }
        }
    }
}
