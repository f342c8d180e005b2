/*
 * Fills an indexable phone-contact list where title rows show the index text and content rows show
 * the contact's avatar, phone name, optional in-app nickname and an action button. The button and
 * row click are chosen from flags in the contact's in-app info. Unregistered contacts get an
 * invite button that opens an SMS draft to their number. Registered contacts open a profile page
 * on row click and, unless already friends, get an add button that opens the friend-application
 * screen.
 */
package im.lepu.babamu.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import de.hdodenhof.circleimageview.CircleImageView

import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.bean.PhoneContacts
import im.lepu.babamu.view.discover.ApplyFriendActivity
import im.lepu.babamu.view.discover.ContactsProfileActivity

import kotlinx.android.synthetic.main.contact_item_title.view.*
import kotlinx.android.synthetic.main.phone_contact_content_item.view.*

import me.yokeyword.indexablerv.IndexableAdapter

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

/**
 * @Description: 手机通讯录列表
 */
class PhoneContactsAdapter : IndexableAdapter<PhoneContacts>() {
    override fun onCreateTitleViewHolder(parent: ViewGroup): SimpleViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.contact_item_title)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.phone_contact_content_item)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String) {
        (holder as SimpleViewHolder).itemView.contactTitle.text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: PhoneContacts) {
        (holder as SimpleViewHolder).apply {
            // The placeholder shows while loading, and the same drawable replaces a failed or
            // missing avatar.
            GlideApp.with(context)
                    .load(entity.avatar)
                    .placeholder(R.drawable.photo_def)
                    .error(R.drawable.photo_def)
                    .into(itemView.findViewById<CircleImageView>(R.id.avatar))

            itemView.nameTV.text = entity.name
            // A null or blank nickname hides the label with GONE, so a recycled row never keeps an
            // earlier contact's text or space.
            if (!entity.baBaMuInfo.friendInfo.name.isNullOrBlank()) {
                itemView.babamuNameTV.visibility = View.VISIBLE
                itemView.babamuNameTV.text = "巴巴姆昵称: ${entity.baBaMuInfo.friendInfo.name}"
            } else {
                itemView.babamuNameTV.visibility = View.GONE
            }

            // Only a flag value of 1 counts as true; 0 or any other number is treated as false.
            val isMyFriend = entity.baBaMuInfo.isMyFriend == 1
            val hasRegistered = entity.baBaMuInfo.hasRegistered == 1

            // Rows are recycled, so clicks set for an earlier contact are dropped first.
            itemView.setOnClickListener(null)
            itemView.addButton.setOnClickListener(null)
            // Unregistered contacts get no row click, only the invite button.
            if (!hasRegistered) {
                itemView.addButton.text = "邀请"
                itemView.addButton.setTextColor(Color.parseColor("#FFFFFF"))
                itemView.addButton.setBackgroundColor(Color.parseColor("#254793"))
                itemView.addButton.setOnClickListener {
                    // The smsto scheme with ACTION_SENDTO opens an SMS composer addressed to this
                    // number, and sms_body pre-fills the message.
                    val uri = Uri.parse("smsto:${entity.number}")
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    intent.putExtra("sms_body", "推荐「巴巴姆教育」App给您，来巴巴姆，快乐学英语，点击下载：http://www.app-download.example/shareDown.html")
                    context.startActivity(intent)
                }
            } else {
                // The contact's user id is passed under the UserID extra to the profile screen.
                itemView.setOnClickListener { context.startActivity<ContactsProfileActivity>("UserID" to entity.baBaMuInfo.friendInfo.userId) }
                if (isMyFriend) {
                    // Rows for existing friends keep the button listener cleared above, so the
                    // button shows a status label and does nothing on tap.
                    itemView.addButton.text = "已添加"
                    itemView.addButton.textColorResource = R.color.grey4
                    itemView.addButton.setBackgroundColor(Color.parseColor("#00000000"))
                } else {
                    itemView.addButton.text = "添加"
                    itemView.addButton.setTextColor(Color.parseColor("#FFFFFF"))
                    itemView.addButton.setBackgroundColor(Color.parseColor("#579E09"))
                    itemView.addButton.setOnClickListener {
                        if (entity.baBaMuInfo.needVerify == 1) {
                            context.startActivity<ApplyFriendActivity>("UserID" to entity.baBaMuInfo.friendInfo.userId)
                        } else {
                            context.startActivity<ApplyFriendActivity>("UserID" to entity.baBaMuInfo.friendInfo.userId)
                        }
                    }
                }
            }
        }
    }
}
