/*
 * Screen that only shows the share layout and has no behaviour of its own.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity

class ShareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

    }
}
