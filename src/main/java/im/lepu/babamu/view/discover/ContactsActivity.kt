/*
 * Shows the signed-in user's contacts in an indexed list. When the screen is opened with isShare,
 * picking a friend, teacher or group sends the carried message content to that person or group
 * instead of opening their profile. onCreate reads the intent extras, wires the top-bar popup and
 * the friend click handler, and attaches contactsAdapter to contactsRV. Each onResume fetches the
 * address list, fills contactsAdapter with friends and rebuilds the header rows from teachers and
 * groups, with the search header placed after them. The search watcher filters the friends field,
 * and a second request later switches the new-friend marker on the current header adapter.
 */
package im.lepu.babamu.view.discover

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.adapter.ContactsAdapter
import im.lepu.babamu.adapter.SimpleViewHolder
import im.lepu.babamu.bean.Contacts
import im.lepu.babamu.bean.ContactsHeader
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.util.setBackAlpha
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.TopAddPopWindow
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import kotlinx.android.synthetic.main.activity_contacts.*
import me.yokeyword.indexablerv.IndexableHeaderAdapter
import org.jetbrains.anko.startActivity

class ContactsActivity : BaseActivity() {

    /**
     * Latest friend list from onResume; the search watcher filters it, and before the first load
     * the filter yields null.
     */
    var friends: List<Contacts>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        // isShare and message are read before any click can happen, and every click handler checks
        // isShare to choose between sharing and navigating.
        isShare = intent.getBooleanExtra("isShare", false)
        message = intent.getParcelableExtra("MessageContent")
        topBar.setOnRightClickCallback {
            TopAddPopWindow(this).apply {
                setOnDismissListener {
                    setBackAlpha(this@ContactsActivity, 1f)
                }
            }.show(this, topBar.findViewById(R.id.actionRight))
        }
        // Friend rows: in share mode a confirm dialog sends a private message built from message,
        // then on success shows a toast, opens the private chat and finishes; otherwise it opens
        // ContactsProfileActivity with the id under "UserID".
        contactsAdapter.setOnItemClickCallback { userId, name ->
            if (isShare) {
                AlertDialog.Builder(this)
                    .setMessage("确认分享给${name}吗?")
                    .setPositiveButton("确定") { _, _ ->
                        val message = Message.obtain(userId, Conversation.ConversationType.PRIVATE, this.message)
                        // onAttached does nothing; on error only a toast is shown and the activity
                        // stays open so the user can pick again.
                        message.sendToBaBaMu(object : IRongCallback.ISendMessageCallback {

                            override fun onAttached(message: Message?) {

                            }

                            override fun onSuccess(message: Message?) {
                                "分享成功".toast()
                                RongIM.getInstance().startPrivateChat(this@ContactsActivity, userId, name)
                                finish()
                            }

                            override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
                                "分享失败,请重试 Err:$message".toast()
                            }

                        })

                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            } else {
                startActivity<ContactsProfileActivity>("UserID" to userId)
            }
        }
        contactsRV.setLayoutManager(LinearLayoutManager(this))
        contactsRV.setAdapter(contactsAdapter)
        contactsRV.setOverlayStyle_MaterialDesign(resources.getColor(R.color.colorPrimary))
    }

    /**
     * Kept so the next onResume can remove the old header adapter before adding a new one; without
     * that, header rows would be added again on every resume.
     */
    var contactHeaderAdapter: ContactHeaderAdapter? = null

    override fun onResume() {
        super.onResume()
        // Without a token nothing is requested and the list keeps whatever it already shows.
        val token = userInfo?.token ?: return
        // Captured so the nested lambdas and anonymous callbacks can refer to the activity.
        val context = this
        ServiceManager.friendService.getAddressList(token).bindThreadAndLifeCycle(this).subscribe({ result ->
            result.handleResult {
                friends = it?.friends
                contactsAdapter.setDatas(friends)
                // Header type 0 is the new-friends row, added only outside share mode, 1 is a
                // teacher and 2 is a group; with two teachers and one group outside share mode
                // this gives four rows in that order.
                val headers = mutableListOf<ContactsHeader>()
                if (!isShare) {
                    headers.add(ContactsHeader(0, null, "新的朋友", ""))
                }
                it?.teachers?.let {
                    headers.addAll(it.map {
                        // Display name falls back from noteName to nickname to empty, and userId!!
                        // throws if a teacher arrives without an id.
                        ContactsHeader(1, it.avatar, it.noteName ?: it.nickname ?: "", it.userId!!, it.friendRelation ?: "")
                    })
                }
                it?.groups?.let {
                    headers.addAll(it.map {
                        // The group id is turned into a string so it fits the same targetId field
                        // as user ids, and groups get an empty relation.
                        ContactsHeader(2, it.headProtrait, it.name, "${it.groupId}", "")
                    })
                }
                contactHeaderAdapter?.let {
                    contactsRV.removeHeaderAdapter(it)
                }
                contactHeaderAdapter = ContactHeaderAdapter(headers)
                // Answered separately and possibly after the headers are shown; writing through
                // contactHeaderAdapter reaches whichever adapter is current then, and the hasNew
                // setter redraws it.
                ServiceManager.friendService.isHaveNewFriend(token).bindThreadAndLifeCycle(context).subscribe({
                    it.handleResult {
                        contactHeaderAdapter?.hasNew = it == 1
                    }
                }, { it.printStackTrace() })
                // Teacher rows follow the same share-or-profile flow as friend rows, using the
                // header's targetId as the user id.
                contactHeaderAdapter?.onContactItemClickCallback = { targetId, name ->
                    if (isShare) {
                        AlertDialog.Builder(context)
                            .setMessage("确认分享给${name}吗?")
                            .setPositiveButton("确定") { _, _ ->
                                val message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, this.message)
                                message.sendToBaBaMu(object : IRongCallback.ISendMessageCallback {

                                    override fun onAttached(message: Message?) {

                                    }

                                    override fun onSuccess(message: Message?) {
                                        "分享成功".toast()
                                        RongIM.getInstance().startPrivateChat(context, targetId, name)
                                        finish()
                                    }

                                    override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
                                        "分享失败,请重试 Err:$message".toast()
                                    }

                                })

                            }
                            .setNegativeButton("取消") { dialog, _ ->
                                dialog.dismiss()
                            }.create().show()
                    } else {
                        startActivity<ContactsProfileActivity>("UserID" to targetId)
                    }
                }
                // Group rows share through a GROUP conversation and open the group chat on
                // success; outside share mode they open GroupProfileActivity with "target_id".
                contactHeaderAdapter?.onGroupItemClickCallback = { targetId, name ->
                    if (isShare) {
                        AlertDialog.Builder(context)
                            .setMessage("确认分享给${name}吗?")
                            .setPositiveButton("确定") { _, _ ->
                                val message = Message.obtain(targetId, Conversation.ConversationType.GROUP, this.message)
                                message.sendToBaBaMu(object : IRongCallback.ISendMessageCallback {

                                    override fun onAttached(message: Message?) {

                                    }

                                    override fun onSuccess(message: Message?) {
                                        "分享成功".toast()
                                        RongIM.getInstance().startGroupChat(context, targetId, name)
                                        finish()
                                    }

                                    override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
                                        "分享失败,请重试 Err:$message".toast()
                                    }

                                })

                            }
                            .setNegativeButton("取消") { dialog, _ ->
                                dialog.dismiss()
                            }.create().show()
                    } else {
                        startActivity<GroupProfileActivity>("target_id" to targetId)
                    }
                }
                // Removing and re-adding searchAdapter after the contact headers keeps the search
                // box placed after them in the header order.
                contactsRV.addHeaderAdapter(contactHeaderAdapter)
                // The search header is re-added after the contact headers
                contactsRV.removeHeaderAdapter(searchAdapter)
                contactsRV.addHeaderAdapter(searchAdapter)
            }

        }, {
            // Failures are only printed; the list keeps its previous contents.
            it.printStackTrace()
        })
    }


    /**
     * Header rows for the index list, grouped under the "↑" index; the activity supplies the click
     * callbacks and the hasNew flag.
     */
    class ContactHeaderAdapter(var data: List<ContactsHeader>? = emptyList()) : IndexableHeaderAdapter<ContactsHeader>("↑", null, data) {
        var onContactItemClickCallback: ((String, String) -> Unit)? = null
        var onGroupItemClickCallback: ((String, String) -> Unit)? = null
        /**
         * The setter calls notifyDataSetChanged so the new-friend marker appears or disappears as
         * soon as the flag changes.
         */
        var hasNew = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Returns 1, which differs from SearchAdapter's 2, so the two header kinds get separate
         * view types.
         */
        override fun getItemViewType(): Int {
            return 1
        }

        override fun onCreateContentViewHolder(parent: ViewGroup): SimpleViewHolder {
            return SimpleViewHolder.createViewHolder(parent, R.layout.contact_item_header)
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: ContactsHeader) {
            (holder as SimpleViewHolder).apply {
                entity.let {
                    // Only the new-friends row uses the bundled icon and shows the marker when
                    // hasNew is true; every other row hides the marker and loads its avatar.
                    if (it.type == 0) {
                        GlideApp.with(holder.itemView.context)
                            .load(R.drawable.new_friend_icon)
                            .into(holder.itemView.findViewById<CircleImageView>(R.id.avatar))
                        if (hasNew) {
                            holder.itemView.findViewById<View>(R.id.contactTipsView).visibility = View.VISIBLE
                        } else {
                            holder.itemView.findViewById<View>(R.id.contactTipsView).visibility = View.GONE
                        }
                    } else {
                        holder.itemView.findViewById<View>(R.id.contactTipsView).visibility = View.GONE
                        GlideApp.with(holder.itemView.context)
                            .load(it.avatar)
                            .into(holder.itemView.findViewById<CircleImageView>(R.id.avatar))
                    }
                    holder.itemView.findViewById<TextView>(R.id.nameTV).text = it.name
                    holder.itemView.findViewById<TextView>(R.id.relationTV).text = it.relation
                    // Type 0 opens NewFriendActivity directly even in share mode; types 1 and 2
                    // only invoke the callbacks, so a click does nothing while a callback is
                    // unset.
                    holder.itemView.setOnClickListener { _ ->
                        when (it.type) {
                            0 -> {
                                holder.context.startActivity<NewFriendActivity>()
                            }
                            1 -> {
                                onContactItemClickCallback?.invoke(it.targetId, it.name)
                            }
                            2 -> {
                                onGroupItemClickCallback?.invoke(it.targetId, it.name)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one empty string so exactly one row, the search box, is shown, with no index letter.
     */
    class SearchAdapter(private val textWatcher: TextWatcher) : IndexableHeaderAdapter<String>(null, null, listOf("")) {
        override fun getItemViewType(): Int {
            return 2
        }

        override fun onCreateContentViewHolder(parent: ViewGroup): SimpleViewHolder {
            return SimpleViewHolder.createViewHolder(parent, R.layout.contacts_search_layout)
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: String) {
            holder.apply {
                // The header is re-added on every resume and bound again, so the watcher is added only once.
                itemView.findViewById<EditText>(R.id.conditionET).removeTextChangedListener(textWatcher)
                itemView.findViewById<EditText>(R.id.conditionET).addTextChangedListener(textWatcher)
            }
        }

    }

    /**
     * Created with the activity so onCreate can attach it and onResume and the search watcher can
     * refill it.
     */
    var contactsAdapter = ContactsAdapter()
    var searchAdapter = SearchAdapter(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

            // Case-sensitive substring match on the same display name the headers use, noteName
            // then nickname; empty text matches everyone because contains("") is true, e.g. "Li"
            // matches "Li Lei" but "li" does not.
            val datas = friends?.filter {
                (it.noteName ?: it.nickname ?: "").contains(s.toString())
            }
            // The filtered list replaces the adapter data, and the explicit notify redraws the
            // rows.
            contactsAdapter.setDatas(datas)
            contactsAdapter.notifyDataSetChanged()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    })
    /**
     * Content to send in share mode, read from the "MessageContent" extra; it stays null when the
     * extra is absent.
     */
    var message: MessageContent? = null
    /**
     * Defaults to false, so without the "isShare" extra every click opens a profile or the
     * new-friends screen.
     */
    var isShare = false
}
