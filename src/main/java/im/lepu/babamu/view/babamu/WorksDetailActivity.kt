/*
 * Shows one homework assignment and the completion entries of its students. onCreate reads the
 * class id, book id and time from the intent, starts the fetch, and then sets up the vertical list
 * and its click handler. Tapping an entry opens WorkDoneDetailActivity with its completion id, but
 * only when the entry has isDone equal to 1.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.bumptech.glide.Glide

import im.lepu.babamu.R
import im.lepu.babamu.adapter.WorkDoneListAdapter
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_work_detail.*

/**
 * 作业详情
 */
class WorksDetailActivity : BaseActivity() {

    lateinit var adapter: WorkDoneListAdapter
    var cId = -1
    var bId = -1
    var hTime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_detail)

        cId = intent.getIntExtra("key_cid", -1)
        bId = intent.getIntExtra("key_bid", -1)
        hTime = intent.getStringExtra("key_time")
        // The result handler uses adapter, which is only assigned below, so this order works only
        // if the result arrives after onCreate returns.
        loadWorkDetail()

        rvDone.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = WorkDoneListAdapter(null)
        adapter.setOnItemClickListener { _, _, position ->
            val doneBean = adapter.data[position]
            if (doneBean.isDone == 1) {
                // Entries that are not done do nothing on tap, since they have no submission to
                // show.
                startActivity(Intent(this, WorkDoneDetailActivity::class.java).putExtra("key_comid", doneBean.completionId))
            }
        }
        rvDone.adapter = adapter
    }

    private fun loadWorkDetail() {
        val userInfo = PreferenceUtil.getUserInfo()
        if (userInfo != null) {
            val token = userInfo.token
            // Without a user or a token no request is made, and the screen stays empty.
            if (token != null)
                bindThreadAndLifeCycle(ServiceManager.teacherService.getWorkDetail(token, bId, cId, hTime), this)
                        .subscribeBy(onError = {
                            it.printStackTrace()
                        }) {
                            // Every field is read null-safely, so a null result leaves the texts
                            // empty and passes null to setNewData.
                            it.handleResult {
                                Glide.with(this).load(it?.cover).into(ivWork)
                                tvWTitle.text = it?.title
                                tvWDesc.text = it?.description
                                tvClass.text = it?.className
                                tvTime.text = it?.homeworkTime
                                adapter.setNewData(it?.completionList)
                            }
                        }
        }
    }
}
