/*
 * Lists the teacher's classes in a three-column grid and opens ClassActivity for a tapped class.
 * onCreate sets up the grid, the click handling and an empty view, then calls loadClassList. That
 * method fetches the list with the stored user token and replaces the adapter's data on success.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import im.lepu.babamu.R
import im.lepu.babamu.adapter.ClassDetailListAdapter
import im.lepu.babamu.bean.ClassResp
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ListDecoration
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_class_list_detail.*

class ClassListActivity: BaseActivity() {

    lateinit var emptyView: View

    // Created with null data; rows arrive later through setNewData in loadClassList.
    var classAdapter : ClassDetailListAdapter = ClassDetailListAdapter(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_list_detail)
        rvClass.layoutManager = GridLayoutManager(this,3)
        // Spacing is 30 dp converted to pixels by DisplayUtil, for the same 3-column span as the
        // layout manager.
        rvClass.addItemDecoration(ListDecoration(3,DisplayUtil.dip2px(this,30f),true))
        classAdapter.setOnItemClickListener(object: BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val intent = Intent(this@ClassListActivity,ClassActivity::class.java)
                val data = adapter.data[position] as ClassResp
                // The key_cid and key_cname keys are the ones ClassActivity reads; classId is
                // narrowed to Int because ClassActivity reads it with getIntExtra.
                intent.putExtra("key_cid",data.classId.toInt())
                intent.putExtra("key_cname",data.name)
                startActivity(intent)
            }
        })
        rvClass.adapter = classAdapter
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view,rvClass,false)
        // The adapter shows this view whenever its data list is empty, both before the first
        // response and when no classes come back.
        classAdapter.emptyView = emptyView
        loadClassList()
    }

    private fun loadClassList(){
        // Without a stored token nothing is requested and the empty view stays. Errors are only
        // printed, and handleResult passes the unwrapped list to its block, which replaces the
        // grid contents.
        PreferenceUtil.getUserInfo()?.token?.let {
            ServiceManager.teacherService.getClassList(it)
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy(onError = {
                        it.printStackTrace()
                    },onNext = {
                        it.handleResult { datas ->
                            classAdapter.setNewData(datas)
                        }
                    })
        }
    }

}
