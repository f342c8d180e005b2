/*
 * Shows the app name from string resources, then " v" and the installed package's version name.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionName.text = "${resources.getString(R.string.babamu)} v${packageInfo.versionName}"

    }
}
