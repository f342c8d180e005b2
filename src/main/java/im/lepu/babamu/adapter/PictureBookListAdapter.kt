/*
 * Binds each MyPictureBook to item_picture_book through BaseQuickAdapter's convert. It loads the
 * cover and sets a homework badge and a lock overlay from two integer flags on the item.
 */
package im.lepu.babamu.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.MyPictureBook

class PictureBookListAdapter(data: List<MyPictureBook>?)
    : BaseQuickAdapter<MyPictureBook, BaseViewHolder>(R.layout.item_picture_book, data) {

    override fun convert(helper: BaseViewHolder, item: MyPictureBook?) {
        Glide.with(mContext)
                .load(item?.cover)
                .into(helper.getView<ImageView>(R.id.ivPictureBookCover)!!)
        // For homeworkSign, 0 hides the badge and 1 shows today_work. Any other value, including a
        // null item, shows works.
        if (item?.homeworkSign == 0) {
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.GONE
        } else if (item?.homeworkSign == 1) {
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.VISIBLE
            helper.getView<TextView>(R.id.tvTodayWork).text = mContext.resources.getString(R.string.today_work)
        } else {
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.VISIBLE
            helper.getView<TextView>(R.id.tvTodayWork).text = mContext.resources.getString(R.string.works)
        }
        // Only unLockStatus 0 shows the lock icon and its cover view. Any other value or a null
        // item hides both, so a recycled row never keeps a stale lock.
        if (item?.unLockStatus == 0) {
            helper.getView<ImageView>(R.id.ivLock).visibility = View.VISIBLE
            helper.getView<View>(R.id.viewLockCover).visibility = View.VISIBLE
        } else {
            helper.getView<ImageView>(R.id.ivLock).visibility = View.GONE
            helper.getView<View>(R.id.viewLockCover).visibility = View.GONE
        }

    }
}
