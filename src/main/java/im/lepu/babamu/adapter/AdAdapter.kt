/*
 * Feeds a ViewPager of banner ads. Each page is a freshly inflated view that shows its entry's
 * picture and passes that entry to onItemCallback when tapped. instantiateItem returns the page
 * view itself as the key, so isViewFromObject compares by equality and destroyItem casts the key
 * back to a View to detach it.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.GetBannerAdReturnInfo
import kotlinx.android.synthetic.main.view_ad_item.view.*

class AdAdapter(
    val context: Context,
    var data: List<GetBannerAdReturnInfo>? = null
) : PagerAdapter() {
    var onItemCallback: ((GetBannerAdReturnInfo) -> Unit)? = null

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // A null list counts as zero pages.
        return data?.size ?: 0
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = LayoutInflater.from(context).inflate(R.layout.view_ad_item, container, false)
        data?.let {
            GlideApp.with(context).load(it[position].picture).into(view.bannerAd)
            view.setOnClickListener {
                // The entry is read again from data when the tap happens, so a list replaced after
                // binding gives its element at this position.
                data?.get(position)?.let { info ->
                    onItemCallback?.invoke(info)
                }
            }
        }
        container.addView(view)
        return view
    }
}
