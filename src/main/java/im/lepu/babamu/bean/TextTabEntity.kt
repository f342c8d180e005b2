/*
 * Adapts a bare title to the CustomTabEntity interface the Flyco tab layouts take, for tab bars
 * that need no icons, unlike the TabEntity tabs in MainActivity.
 */
package im.lepu.babamu.bean

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * Text-only tab: both icons are 0, so the tab shows its title alone.
 */
class TextTabEntity(private val title: String) : CustomTabEntity {

    override fun getTabUnselectedIcon(): Int {
        return 0
    }

    override fun getTabSelectedIcon(): Int {
        return 0
    }

    override fun getTabTitle(): String {
        return title
    }
}
