/*
 * Shows the profile screen of the group whose id arrives in the "target_id" extra. The screen lets
 * the user search or clear the group's chat history, switch do-not-disturb and pin-to-top through
 * RongIM, and open member, notice and nickname screens. onCreate sets up the RongIM-backed
 * switches: it first asks for their current state, then sends each user change. If a change fails,
 * the switch is flipped back with restoring set, so the revert is not sent again. onResume fetches
 * the group detail from the server on every resume and rebuilds the member grid, texts and click
 * handlers from that result, so those handlers exist only after a successful load.
 */
package im.lepu.babamu.view.discover

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import im.lepu.babamu.R
import im.lepu.babamu.adapter.ChatRecordAllBean
import im.lepu.babamu.adapter.GroupMemberAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.TABLE_NAME_FRIEND
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.database
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.activity_group_profile.*
import org.jetbrains.anko.db.select
import org.jetbrains.anko.startActivity

class GroupProfileActivity : BaseActivity() {

    /**
     * Set once in onCreate. Every RongIM call, the Friend table lookup and the group detail
     * request use this id.
     */
    private lateinit var targetID: String
    // True while a switch is put back after a failed change, so its listener sends nothing
    private var restoring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_profile)
        // Shows five members per row. Nested scrolling is turned off on the grid.
        memberRV.layoutManager = GridLayoutManager(this, 5)
        memberRV.isNestedScrollingEnabled = false

        // Read before any listener or RongIM call below, since all of them use it.
        targetID = intent.getStringExtra("target_id")

        findChatRecordItem.setOnClickListener {
            database.use {
                // the id is bound as an argument instead of being concatenated into the SQL
                select(TABLE_NAME_FRIEND).whereArgs("id = {id}", "id" to targetID).exec {
                    // A group not stored in the Friend table yet has no row to search with.
                    if (!moveToFirst()) return@exec
                    // The first four columns of the matching row are read by position, and the
                    // fifth argument is always an empty string.
                    val model = ChatRecordAllBean(
                            getInt(0),
                            getString(1),
                            getString(2),
                            getString(3),
                            ""
                    )
                    startActivity(Intent(this@GroupProfileActivity, SearchChatRecordActivity::class.java)
                            .putExtra("Result", model))
                }
            }
        }

        clearChatRecordItem.setOnClickListener {
            // Nothing is cleared until the user confirms. Confirming clears the messages of the
            // GROUP conversation with this id.
            AlertDialog.Builder(this)
                    .setMessage("确定要清空聊天记录吗?")
                    .setPositiveButton("确定") { _, _ ->
                        RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, targetID)
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()
        }

        // The switch is checked only for DO_NOT_DISTURB; any other status leaves it unchecked.
        RongIM.getInstance().getConversationNotificationStatus(
                Conversation.ConversationType.GROUP,
                targetID,
                object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                    override fun onSuccess(status: Conversation.ConversationNotificationStatus) {
                        noDisturbSwitch.isChecked =
                                status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                    }

                    // On error the switch keeps the state it had from the layout.
                    override fun onError(errorCode: RongIMClient.ErrorCode?) {

                    }

                }
        )

        noDisturbSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (restoring) return@setOnCheckedChangeListener
            // Checked maps to DO_NOT_DISTURB and unchecked to NOTIFY. For example, turning the
            // switch on asks RongIM to mute the group.
            val status = if (isChecked)
                Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
            else Conversation.ConversationNotificationStatus.NOTIFY
            RongIM.getInstance().setConversationNotificationStatus(
                    Conversation.ConversationType.GROUP,
                    targetID,
                    status,
                    object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        override fun onSuccess(status: Conversation.ConversationNotificationStatus) {

                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            // Toggled back with restoring set, so the listener sends nothing.
                            restoring = true
                            noDisturbSwitch.toggle()
                            restoring = false
                        }
                    }
            )
        }

        // A null conversation, such as a group with no conversation yet, shows as not pinned.
        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, targetID, object : RongIMClient.ResultCallback<Conversation?>() {
            override fun onSuccess(conversation: Conversation?) {
                setTopSwitch.isChecked = conversation?.isTop ?: false
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
            }
        })

        setTopSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (restoring) return@setOnCheckedChangeListener
            RongIM.getInstance().setConversationToTop(
                    Conversation.ConversationType.GROUP, targetID, isChecked,
                    object : RongIMClient.ResultCallback<Boolean>() {
                        override fun onSuccess(success: Boolean) {
                        }

                        // Unlike the do-not-disturb switch, a failure here also shows a "setting
                        // failed" toast before the switch is put back.
                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            toast("设置失败")
                            restoring = true
                            setTopSwitch.toggle()
                            restoring = false
                        }
                    }
            )
        }
    }

    /**
     * Runs on every return to the screen, for example after editing the group nickname or notice,
     * so the shown values are refetched each time.
     */
    override fun onResume() {
        super.onResume()
        // With no token, no request is made and the screen keeps its layout defaults.
        userInfo?.token?.let { token ->

            ServiceManager.groupService.getGroupDetail(token, targetID)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({ result ->
                        result.handleResult {
                            // Null data updates nothing, so the grid and the handlers below stay
                            // unset.
                            it?.let { data ->

                                memberRV.adapter = GroupMemberAdapter(data.members) { selectedMember ->
                                    if (selectedMember.userId != userInfo?.userId)
                                        // Tapping your own entry does nothing; tapping any other
                                        // member opens their profile by user id.
                                        startActivity<ContactsProfileActivity>("UserID" to selectedMember.userId)
                                }

                                // For example, groupName "Team" with memberQuantity 12 gives
                                // "Team(12)". The same text is the top bar title and the title
                                // passed to the group chat.
                                val groupNameAndQuantity = "${data.groupName}(${data.memberQuantity})"
                                topBar.setTitle(groupNameAndQuantity)
                                groupNameItem.setContent(data.groupName)

                                // A null notice shows an empty hint.
                                groupNoticeItem.setContentHint(data.groupNotice ?: "")

                                groupNickName.setContent(data.myNickNameInGroup)
                                chatButton.setOnClickListener {
                                    RongIM.getInstance().startGroupChat(this@GroupProfileActivity, targetID, groupNameAndQuantity)
                                }

                                groupNoticeItem.setOnClickListener {
                                    // The notice screen opens when a notice exists or amIMaster is
                                    // 1. For example, with no notice and amIMaster 0, a dialog
                                    // says only the group owner can edit the notice.
                                    if (data.groupNotice != null || data.amIMaster == 1) {
                                        this.startActivity<ShowGroupNoticeActivity>(
                                                "group_id" to data.groupId,
                                                "content" to data.groupNotice,
                                                "time" to data.groupNoticeTime,
                                                "name" to data.groupMasterName,
                                                "avatar" to data.groupMasterAvatar,
                                                "isMaster" to data.amIMaster
                                        )
                                    } else AlertDialog.Builder(this)
                                            .setMessage("只有群主可以编辑公告")
                                            .setPositiveButton("知道了") { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            .create().show()
                                }
                                // Only the owner sees the more icon, matching the owner's right to
                                // open an empty notice.
                                groupNoticeItem.setHasMoreIcon(data.amIMaster == 1)

                                groupNickName.setOnClickListener {
                                    startActivity<SetGroupNickNameActivity>("group_id" to data.groupId)
                                }
                            }
                        }
                    }, { error ->
                        error.printStackTrace()
                        // A request or parse failure is printed and its message is shown as a
                        // toast; the previously shown data stays.
                        toast(error.message)
                    })
        }
    }
}
