/*
 * Hosts the app's three bottom tabs in one container. Each selection builds a new fragment and
 * replaces the current one, so a tab's state is lost when the user switches away and back. The
 * activity opens on the home tab and can show a sign-in prompt when started with a flag. It passes
 * activity results on to Umeng's share API.
 */
package im.lepu.babamu.view

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.umeng.socialize.UMShareAPI
import im.lepu.babamu.R
import im.lepu.babamu.bean.TabEntity
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.view.babamu.BaBaMuFragment
import im.lepu.babamu.view.discover.DiscoverFragment
import im.lepu.babamu.view.mine.StudentMineFragment
import im.lepu.babamu.view.mine.TeacherMineFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

/**
 * 主页: the home, discover and mine tabs, each shown in R.id.fragmentContent. The mine tab is the
 * teacher's or the student's by the stored user's role (the two swap each other when it changes).
 */
class MainActivity : BaseActivity() {

    companion object {
        /** Whether to ask before MoErDuo plays over mobile data; false once the user said go on. */
        var needPrompt4G: Boolean? = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainTabLayout.setTabData(arrayListOf<CustomTabEntity>(
                TabEntity(getString(R.string.main_tab_home), R.drawable.main_tab_home_selected, R.drawable.main_tab_home_unselected),
                TabEntity(getString(R.string.main_tab_discover), R.drawable.main_tab_discover_selected, R.drawable.main_tab_discover_unselected),
                TabEntity(getString(R.string.main_tab_mine), R.drawable.main_tab_mine_selected, R.drawable.main_tab_mine_unselected)
        ))
        mainTabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) = showTab(position)

            // Empty, so tapping the selected tab keeps the fragment that is showing.
            override fun onTabReselect(position: Int) {}
        })
        // The listener was set after setTabData, so nothing has filled the container yet; the home
        // tab is placed directly.
        showTab(0)
        // StartActivity found the account gone (another device, or banned) and cleared it
        if (intent.getStringExtra("sign") == "OtherDevice") {
            AlertDialog.Builder(this)
                    .setMessage(R.string.main_account_gone)
                    .setPositiveButton(R.string.main_log_in) { _, _ -> startActivity<LoginActivity>() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
    }

    private fun showTab(position: Int) {
        // The role is read on every selection. With no stored user, role is null rather than 0, so
        // the student's page is shown.
        val fragment: Fragment = when (position) {
            0 -> BaBaMuFragment.newInstance(0)
            1 -> DiscoverFragment()
            else -> if (PreferenceUtil.userInfo?.role == 0) TeacherMineFragment() else StudentMineFragment()
        }
        // commit() runs later on the main thread and, like any commit, must come before state is
        // saved; here it comes only from onCreate and tab taps.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment).commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first so fragments that started a request still get their result.
        super.onActivityResult(requestCode, resultCode, data)
        // the mine tabs share through Umeng with this activity
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
