/*
 * Binds picture-book rows for a quick adapter by loading the cover image, setting the title and
 * description, and toggling a homework badge and a lock overlay from two status fields of the
 * item.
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

class PictureBookActListAdapter(data: MutableList<MyPictureBook>?) : BaseQuickAdapter<MyPictureBook, BaseViewHolder>(
        R.layout.item_picture_book_act, data) {

    override fun convert(helper: BaseViewHolder, item: MyPictureBook?) {
        Glide.with(mContext)
                .load(item?.cover)
                .into(helper.getView<ImageView>(R.id.ivCover)!!)
        // A homeworkSign of 0 hides the badge, 1 labels it with today_work, and any other value or
        // a null item shows it with works; each branch sets visibility, so a recycled row never
        // keeps an old state.
        if (item != null && item.homeworkSign == 0) {
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.GONE
        }else if (item != null && item.homeworkSign == 1){
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.VISIBLE
            helper.getView<TextView>(R.id.tvTodayWork).text = mContext.resources.getString(R.string.today_work)

        }else{
            helper.getView<TextView>(R.id.tvTodayWork).visibility = View.VISIBLE
            helper.getView<TextView>(R.id.tvTodayWork).text = mContext.resources.getString(R.string.works)
        }
        // Only an unLockStatus of 0 shows the lock icon and cover; a null item counts as unlocked.
        if (item !=null &&item.unLockStatus == 0){
            helper.getView<ImageView>(R.id.ivLock).visibility = View.VISIBLE
            helper.getView<View>(R.id.viewLockCover).visibility = View.VISIBLE
        }else {
            helper.getView<ImageView>(R.id.ivLock).visibility = View.GONE
            helper.getView<View>(R.id.viewLockCover).visibility = View.GONE
        }
        helper
                .setText(R.id.tvTitle, item?.title)
                .setText(R.id.tvDesc, item?.description)
    }
}
