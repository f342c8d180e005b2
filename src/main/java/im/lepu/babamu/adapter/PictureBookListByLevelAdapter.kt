/*
 * Binds PictureBookByLevel entries to item_picture_book_act, showing the cover, title and
 * description.
 */
package im.lepu.babamu.adapter

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.PictureBookByLevel

class PictureBookListByLevelAdapter(data: List<PictureBookByLevel>?)
    : BaseQuickAdapter<PictureBookByLevel, BaseViewHolder>(R.layout.item_picture_book_act, data) {
    override fun convert(helper: BaseViewHolder, item: PictureBookByLevel?) {
        Glide.with(mContext)
                .load(item?.cover)
                .into(helper.getView<ImageView>(R.id.pictureBookCover)!!)
        // The lock icon and its cover view are hidden on every bind, whatever the item, so these
        // rows never show a lock.
        helper.getView<ImageView>(R.id.ivLock).visibility = View.GONE
        helper.getView<View>(R.id.viewLockCover).visibility = View.GONE
        helper.setText(R.id.tvTitle, item?.title)
                .setText(R.id.tvDescription, item?.description)
    }
}
