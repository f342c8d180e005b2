/*
 * Adapts a title and two icon ints to the tab layout library's CustomTabEntity interface,
 * answering each getter straight from its constructor value.
 */
package im.lepu.babamu.bean

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(
        private val title: String,
        private val tabSelectIcon: Int,
        private val tabUnSelectIcon: Int
) : CustomTabEntity {

    override fun getTabUnselectedIcon(): Int {
        return tabUnSelectIcon
    }

    override fun getTabSelectedIcon(): Int {
        return tabSelectIcon
    }

    override fun getTabTitle(): String {
        return title
    }


}
