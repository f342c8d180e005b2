/*
 * Supplies a fixed list of fragments to a ViewPager, with tab titles taken from two string
 * resources.
 */
package im.lepu.babamu.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import im.lepu.babamu.R

class ClassPagerAdapter(context:Context,fm: FragmentManager,private val mFragmentList: List<Fragment>): FragmentPagerAdapter(fm) {
    /**
     * Only two titles exist, so getPageTitle works only for positions 0 and 1.
     */
    private val titles = arrayOf(context.getString(R.string.paintings),context.getString(R.string.works))

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
