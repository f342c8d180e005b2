/*
 * Binds book entries to rows showing title, description and cover image. The type field switches
 * rows between a plain display and a selection display. In selection mode, only enabled books show
 * the check icon, and its image shows whether the book is checked. Changing type affects only rows
 * bound afterwards.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import im.lepu.babamu.R
import im.lepu.babamu.bean.BookResp

class BookListAdapter(data: MutableList<BookResp>?) :
    BaseQuickAdapter<BookResp, BaseViewHolder>(R.layout.item_book_detail, data) {


    var type:Int = 0//0正常模式 1选择模式
    override fun convert(helper: BaseViewHolder, item: BookResp?) {
        if (type == 0){
            // In plain mode the check icon is always hidden, whatever the book's state.
            helper.setGone(R.id.ivCheck,false)
        }else{
            if (item?.enabled!!){
                helper.setGone(R.id.ivCheck,true)
            }else{
                helper.setGone(R.id.ivCheck,false)
            }
            // The checked image is set even when the icon is hidden, so it is already correct if
            // the book later becomes enabled.
            if (item.checked) {
                helper.setImageResource(R.id.ivCheck, R.drawable.xzhb_yxz_icon)
            } else {
                helper.setImageResource(R.id.ivCheck, R.drawable.xzhb_wxz_icon)
            }

        }
        helper.setText(R.id.tvName,item?.title)
        helper.setText(R.id.tvContent,item?.description)
        Glide.with(mContext).load(item?.cover).into(helper.getView<ImageView>(R.id.ivIcon)!!)
    }
}
