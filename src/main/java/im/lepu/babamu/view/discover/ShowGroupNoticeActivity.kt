package im.lepu.babamu.view.discover

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import im.lepu.babamu.GlideApp
import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_show_group_notice.*
import org.jetbrains.anko.startActivityForResult

/**
 * 群公告: the notice with its master and time; the master can edit it in SetGroupNoticeActivity.
 */
class ShowGroupNoticeActivity : BaseActivity() {
    private val requestSetNotice = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_group_notice)
        val groupId = intent.getStringExtra("group_id")
        noticeTV.text = intent.getStringExtra("content")
        nameTV.text = intent.getStringExtra("name")
        timeTV.text = intent.getStringExtra("time")
        GlideApp.with(this).load(intent.getStringExtra("avatar")).placeholder(R.drawable.photo_def).into(avatarIV)
        if (intent.getIntExtra("isMaster", 0) == 1) {
            editButton.visibility = View.VISIBLE
            editButton.setOnClickListener {
                startActivityForResult<SetGroupNoticeActivity>(requestSetNotice,
                        "group_id" to groupId, "content" to noticeTV.text.toString())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestSetNotice && resultCode == Activity.RESULT_OK) {
            noticeTV.text = data?.getStringExtra("Content")
        }
    }
}
