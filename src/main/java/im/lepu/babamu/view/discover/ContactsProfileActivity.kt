/*
 * Shows another user's profile and lets the viewer chat, add the user to contacts, remove them,
 * dial their number or toggle a blacklist switch. onCreate only reads the target id from the
 * intent. onResume fetches the profile every time the screen resumes, and its success callback
 * fills the views and registers each click listener using the user it just fetched. The switched
 * flag is shared between that load and the switch listener, so switch changes made by code do not
 * send blacklist requests. Every network call goes through bindThreadAndLifeCycle, and failures
 * are printed and shown as a toast.
 */
package im.lepu.babamu.view.discover

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.BlackReq
import im.lepu.babamu.bean.MakeFriendReq
import im.lepu.babamu.bean.RemoveFriendReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.refreshToRongCache
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import io.rong.imkit.RongIM
import kotlinx.android.synthetic.main.activity_contacts_profile.*
import org.jetbrains.anko.startActivity

class ContactsProfileActivity : BaseActivity() {

    /**
     * Id of the profile being shown, taken from the "UserID" extra. When it is null, onResume
     * loads nothing and registers no listeners.
     */
    var userId: String? = null
    // Set once the loaded profile has been applied, so the initial switch state does not trigger a request
    var switched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_profile)

        // Only the id is read here. Loading happens in onResume, so the profile is fetched again
        // after returning from a child screen such as SetNoteNameActivity, and an edited note name
        // then shows up.
        userId = intent.getStringExtra("UserID")
    }

    override fun onResume() {
        super.onResume()

        userId?.let { userId ->
            setNoteNameItem.setOnClickListener {
                startActivity<SetNoteNameActivity>("UserID" to userId)
            }

            // A result whose user is null leaves every view and listener as it was.
            ServiceManager.userService
                .getOtherUserInfo(userInfo?.token ?: "", userId)
                .bindThreadAndLifeCycle(this)
                .subscribe({ response ->
                    response.handleResult({ user ->
                        if (user != null) {
                            refreshToRongCache(user, userId)

                            // Both the placeholder and the error image are photo_def, so a missing
                            // or failed avatar URL shows the default picture.
                            GlideApp.with(this).load(user.avatar)
                                .placeholder(R.drawable.photo_def)
                                .error(R.drawable.photo_def)
                                .into(avatarIV)
                            val displayName = user.noteName ?: (user.nickname ?: (user.mobilePhone ?: ""))
                            noteNameTV.text = displayName
                            // The second line appears only when a note name is the title and a
                            // nickname also exists. Otherwise it would repeat the title or show
                            // nothing useful.
                            nickNameTV.text = if (user.noteName != null) (if (user.nickname != null) "昵称:${user.nickname}" else "") else ""

                            // Only gender 1 picks boy_icon. Every other value, including 0 or an
                            // unknown one, falls to girl_icon.
                            GlideApp.with(this).load(if (user.gender == 1) R.drawable.boy_icon else R.drawable.girl_icon).into(genderIV)

                            areaItem.setContent(user.area ?: "")

                            addToBlackSwitch.isChecked = user.isAddBlackUser == 1
                            callButton.setContent(user.mobilePhone)
                            switched = true

                            // A role of 0 hides the level, class, real name and birthday rows. Any
                            // other role shows them.
                            if (user.role == 0) {
                                moreInfoLayout.visibility = View.GONE
                            } else {
                                moreInfoLayout.visibility = View.VISIBLE

                                levelItem.setContent(user.level.toString())
                                classItem.setContent(user.classNo)
                                nameTV.setContent(user.realname)
                                birthdayTV.setContent(user.birthday ?:"")
                            }

                            if (user.friendRelation == null || user.friendRelation.isBlank()) {
                                removeButton.visibility = View.VISIBLE
                                addToBlackLayout.visibility = View.VISIBLE

                                removeButton.setOnClickListener {
                                    AlertDialog.Builder(this)
                                        .setMessage("确定要删除吗?")
                                        .setPositiveButton("确定") { _, _ ->
                                            ServiceManager.friendService
                                                .removeFriend(RemoveFriendReq(userId, userInfo?.token ?: ""))
                                                .bindThreadAndLifeCycle(this)
                                                .subscribe({ removeFriendResponse ->
                                                    removeFriendResponse.handleNoDataResult {
                                                        toast("删除成功")
                                                        // The screen closes after a successful removal, so
                                                        // the user is not left looking at a profile that is
                                                        // no longer a contact.
                                                        finish()
                                                    }
                                                }, { e ->
                                                    e.printStackTrace()
                                                    toast(e.message)
                                                })
                                        }
                                        .setNegativeButton("取消") { dialogInterface, _ ->
                                            dialogInterface.dismiss()
                                        }
                                        .create()
                                        .show()
                                }

                                // Requests are sent only after the loaded state has been applied.
                                // On a failed response the switch is toggled back, with switched
                                // off so that sends nothing, so it again shows the server's state.
                                addToBlackSwitch.setOnCheckedChangeListener { _, isChecked ->
                                    if (switched) {
                                        // isChecked is the switch's new state. On, it sends
                                        // addBlackUser; off, it sends removeBlackUser. Both send
                                        // the same BlackReq.
                                        if(isChecked) {
                                            ServiceManager.friendService
                                                .addBlackUser(BlackReq(userId, userInfo?.token ?: ""))
                                                .bindThreadAndLifeCycle(this)
                                                .subscribe({ addResponse ->
                                                    addResponse.handleResultWithError({}, {_, _ ->
                                                        switched = false
                                                        // Reverts the change the user made. Because switched
                                                        // is false at this moment, the listener ignores the
                                                        // change caused by this toggle.
                                                        addToBlackSwitch.toggle()
                                                        switched = true
                                                    })
                                                }, { e ->
                                                    e.printStackTrace()
                                                    // A transport failure only shows a toast. The switch
                                                    // is not reverted here, unlike a failed response.
                                                    toast(e.message)
                                                })
                                        } else {
                                            ServiceManager.friendService
                                                .removeBlackUser(BlackReq(userId, userInfo?.token ?: ""))
                                                .bindThreadAndLifeCycle(this)
                                                .subscribe({ removeResponse ->
                                                    removeResponse.handleResultWithError({}, {_, _ ->
                                                        switched = false
                                                        addToBlackSwitch.toggle()
                                                        switched = true
                                                    })
                                                }, { e ->
                                                    e.printStackTrace()
                                                    toast(e.message)
                                                })
                                        }
                                    }
                                }

                            } else {
                                removeButton.visibility = View.GONE
                                addToBlackLayout.visibility = View.GONE
                            }

                            // The dial button appears only when the viewer's own role is 0 and the
                            // profile has a non-blank phone number.
                            if (userInfo != null && userInfo?.role == 0 && user.mobilePhone != null && !user.mobilePhone.isBlank()) {
                                callButton.visibility = View.VISIBLE
                                callButton.setOnClickListener {
                                    // ACTION_DIAL opens the dialer with the number already filled
                                    // in, so the user still has to press call.
                                    val phone = Uri.parse("tel:${user.mobilePhone}")
                                    val intent = Intent(Intent.ACTION_DIAL, phone)
                                    startActivity(intent)
                                }
                            } else {
                                callButton.visibility = View.GONE
                            }

                            // Friends get a chat button. Anyone else gets the button relabelled as
                            // an add-contact action, and the click depends on needVerity.
                            if (user.isMyFriend == 1) {
                                chatButton.setOnClickListener {
                                    RongIM.getInstance().startPrivateChat(this, userId, displayName)
                                }
                            } else {
                                chatButton.text = "添加到通讯录"
                                chatButton.setOnClickListener {
                                    // A needVerity of 1 sends the viewer to ApplyFriendActivity to
                                    // write a request. Any other value sends makeFriend straight
                                    // away.
                                    if (user.needVerity == 1) {
                                        startActivity<ApplyFriendActivity>("UserID" to userId)
                                    } else {
                                        // With no token, the click does nothing.
                                        userInfo?.token?.let { token ->
                                            ServiceManager.friendService
                                                .makeFriend(MakeFriendReq(userId, token))
                                                .bindThreadAndLifeCycle(this)
                                                .subscribe({ makeFriendResponse ->
                                                    makeFriendResponse.handleNoDataResult {
                                                        toast("提交申请成功")
                                                    }
                                                }, { e ->
                                                    e.printStackTrace()
                                                    toast(e.message)
                                                })
                                        }
                                    }
                                }
                            }
                        }
                    })
                }, { e ->
                    e.printStackTrace()
                    // The same failure handling as the other calls. A failed profile load leaves
                    // the layout as it was first inflated.
                    toast(e.message)
                })
        }
    }
}
