/*
 * Shows a list of images for a commodity, one image per row, loaded with Glide.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R

class CommodityDetailAdapter(var context: Context, data:List<String>?) : BaseQuickAdapter<String,BaseViewHolder>(R.layout.view_img_item,data) {
    override fun convert(helper: BaseViewHolder, item: String?) {
        // Each item is a path appended to the base read from the "babamu.media" system property,
        // or to the default base when that property is unset.
        GlideApp.with(context).load(System.getProperty("babamu.media", "http://media-store.example/") + item).into(helper.getView<ImageView>(R.id.img))
    }

}
