/*
 * Shows pending friend requests in a vertical list and lets the user open an add-friend screen or
 * accept a request. The list is fetched in onResume rather than onCreate, so it reloads each time
 * the screen comes back to the foreground, for example after a request has been accepted.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import im.lepu.babamu.R
import im.lepu.babamu.adapter.NewFriendAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.TextActionBar
import org.jetbrains.anko.startActivity

class NewFriendActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_friend)
        findViewById<RecyclerView>(R.id.newFriendRV).layoutManager = LinearLayoutManager(this)
        findViewById<TextActionBar>(R.id.topBar).setOnRightClickCallback {
            startActivity<AddFriendActivity>()
        }
    }

    override fun onResume() {
        super.onResume()
        ServiceManager.friendService.getNewFriendList(userInfo?.token ?: "")
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    it.handleResult {
                        newFriendList ->
                        newFriendList?.let {
                            list ->
                            findViewById<RecyclerView>(R.id.newFriendRV).adapter = NewFriendAdapter(list.newFriends) {
                                newFriendInfo ->
                                val friendInfo = newFriendInfo.friendInfo
                                // UserID is passed as null when the entry has no friendInfo, and
                                // MsgID identifies the request being accepted.
                                startActivity<AcceptSetNoteNameActivity>("UserID" to friendInfo?.userId, "MsgID" to newFriendInfo.msgId)
                            }
                        }
                    }
                }, {
                    it.printStackTrace()
                    toast(it.message)
                })
    }
}
