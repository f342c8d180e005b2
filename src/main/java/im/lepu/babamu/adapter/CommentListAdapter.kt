/*
 * Binds each comment to a row: Glide loads the avatar URL into the image view, and the name,
 * content and time go into text views.
 */
package im.lepu.babamu.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import im.lepu.babamu.R
import im.lepu.babamu.bean.CommentListResp

class CommentListAdapter(data:List<CommentListResp>?): BaseQuickAdapter<CommentListResp,BaseViewHolder>(R.layout.item_comment_list,data) {
    override fun convert(helper: BaseViewHolder, item: CommentListResp?) {
        // Glide loads the image asynchronously and uses the adapter's mContext; the item's fields
        // are read with safe calls because item is nullable.
        Glide.with(mContext).load(item?.avatar).into(helper.getView<ImageView>(R.id.ivAvatar))
        helper.setText(R.id.tvName,item?.nickname)
        helper.setText(R.id.tvContent,item?.content)
        helper.setText(R.id.tvTime,item?.commentTime)

    }
}
