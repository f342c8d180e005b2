/*
 * Sets up the conversation list screen: the search box opens SearchAllActivity, and the action
 * bar's right button shows a TopAddPopWindow anchored on that button's icon.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import im.lepu.babamu.R
import im.lepu.babamu.util.setBackAlpha
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ActionBar
import im.lepu.babamu.view.widget.TopAddPopWindow
import org.jetbrains.anko.startActivity

class ConversationListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_list)

        findViewById<LinearLayout>(R.id.searchButton).setOnClickListener {
            startActivity<SearchAllActivity>()
        }
        findViewById<ActionBar>(R.id.topBar).setOnRightClickCallback {
            // Each tap creates a new popup.
            val popWindow = TopAddPopWindow(this)
            // Dismissing the popup sets the background alpha back to 1.
            popWindow.setOnDismissListener { setBackAlpha(this, 1f) }
            popWindow.show(this, findViewById<ActionBar>(R.id.topBar).findViewById<ImageView>(R.id.actionRight))
        }
    }
}
