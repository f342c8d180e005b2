/*
 * Lets the user assign picture books as homework for one class on a chosen date. The class id and
 * name come from the launching intent, and the selected books show in a four-column grid that ends
 * with an add tile. Tapping that tile opens SelectBooksActivity with the ids already chosen and
 * the current date; its result replaces the whole grid. Picking a new date clears the grid back to
 * the add tile alone. The title bar's right action first asks the server whether that date already
 * has homework, asks for confirmation if it does, then posts the books, broadcasts
 * RefreshWorkEvent and closes.
 */
package im.lepu.babamu.view.babamu

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.widget.DatePicker

import im.lepu.babamu.R
import im.lepu.babamu.adapter.WorkAddListAdapter
import im.lepu.babamu.bean.AddHomeWorkReq
import im.lepu.babamu.bean.BookResp
import im.lepu.babamu.bean.WorkResp
import im.lepu.babamu.event.RefreshWorkEvent
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.TimeUtils
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ListDecoration
import im.lepu.babamu.view.widget.TextActionBar

import io.reactivex.rxkotlin.subscribeBy

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_work.*

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class AddWorkActivity : BaseActivity(){

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult, so the
     * two must stay equal.
     */
    val CODE_SELECT = 1001
    /**
     * Stays -1 when the intent has no key_cid, and that value is sent to the server unchanged.
     */
    var cId = -1
    var cName = ""
    lateinit var adapter:WorkAddListAdapter
    /**
     * Initial backing list for the adapter; it starts with just the add tile.
     */
    var data: MutableList<WorkResp.PictureBooksBean> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_work)
        cId = intent.getIntExtra("key_cid",-1)
        cName = intent.getStringExtra("key_cname")
        addWorkTopBar.setTitle(cName)
        addWorkTopBar.setOnRightClickCallback {
              addHomeWork()
        }

        // Four columns here must match the span count given to ListDecoration below, with 15dp
        // gaps.
        rvWorks.layoutManager = GridLayoutManager(this,4)
        rvWorks.addItemDecoration(ListDecoration(4, DisplayUtil.dip2px(this,15f),true))
        // Placeholder item that opens the book picker
        val workResp = WorkResp.PictureBooksBean()
        workResp.isAdd = true
        data.add(workResp)

        adapter = WorkAddListAdapter(data)
        adapter.setOnItemChildClickListener{ baseadapter, view, position ->
            when(view.id){
                R.id.ivDelete ->{
                    // Removes by adapter position, so the grid shrinks at once and a later submit
                    // no longer includes that book.
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                }
                R.id.ivAddPic->{
                    val item = adapter.data[position]
                    if(item.isAdd){
                        // Collects the ids of the books already chosen, skipping the add tile; a
                        // null id is sent as "-1".
                        val sid = mutableListOf<String>()
                        adapter.data.forEach {
                            if(!it.isAdd){
                                sid.add(it.homeworkPictureBookId ?: "-1")
                            }
                        }
                        startActivityForResult<SelectBooksActivity>(CODE_SELECT,
                                Pair("key_cid", cId),Pair("key_time",tvTime.text),Pair("key_sid",sid))
                    }
                }
            }
        }
        rvWorks.adapter = adapter

        // Defaults to today in the same yyyy-MM-dd form that the date picker writes and that both
        // server calls read back from tvTime.
        tvTime.text = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd"))
        rlTime.onClick {
            showDatePickerDialog(this@AddWorkActivity)
        }
    }

    fun showDatePickerDialog(context: Context){
        // The dialog opens on today rather than on the date shown in tvTime.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val picker = DatePickerDialog(context, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

                // DatePicker months count from zero, and both parts are zero-padded; month index 2
                // with day 5 becomes "-03-05".
                val realMonth = if(month+1 < 10) "0" + (month + 1) else (month + 1).toString()
                val realDay = if(dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth.toString()
                tvTime.text = "$year-$realMonth-$realDay"
                // A new date resets the selection to only the placeholder item
                val newSelect = mutableListOf<WorkResp.PictureBooksBean>()
                val workResp = WorkResp.PictureBooksBean()
                workResp.isAdd = true
                newSelect.add(workResp)
                adapter.setNewData(newSelect)
            }

        },year,month,day)

        // Days before the current moment cannot be picked.
        picker.datePicker.minDate = Date().time
        picker.show()
    }

    private fun addHomeWork(){
        // Without a stored token, nothing happens and no message is shown.
        PreferenceUtil.getUserInfo()?.token?.let {token ->
            val ids = mutableListOf<Int>()
            adapter.data.forEach {
                // Only real book items count, and an id that is null is sent as -1.
                if(!it.isAdd) ids.add(it.homeworkPictureBookId?.toInt() ?: -1)
            }
            // When only the add tile is left, a toast is shown and no request goes out.
            if(ids.size > 0){
                ServiceManager.teacherService
                        .isAddHomework(token,cId,tvTime.text.toString())
                        .bindThreadAndLifeCycle(this)
                        .subscribeBy (
                            onNext = { result ->
                                result.handleResult {
                                    // A result of 1 means this class already has homework on that
                                    // date, so the user must confirm before more books are added;
                                    // any other value submits at once.
                                    if(it != 1){
                                        doAddHomeWork(ids)
                                    }else{
                                        AlertDialog.Builder(this@AddWorkActivity)
                                                .setTitle("该日期已布置过作业，是否追加")
                                                .setPositiveButton("确定", { dialog, which -> doAddHomeWork(ids) })
                                                .setNegativeButton("取消", { dialog, which ->
                                                    dialog.dismiss()
                                                })
                                                .show()

                                    }
                                }

                            },
                            onError = {
                                it.printStackTrace()
                                toast(it.message ?: "")
                            }
                        )
            }else{
                toast("请选择绘本")
            }


        }
    }

    fun doAddHomeWork(ids:MutableList<Int>){
        PreferenceUtil.getUserInfo()?.token?.let { token ->
            ServiceManager.teacherService
                    .addHomework(AddHomeWorkReq(token,cId,tvTime.text.toString(),ids))
                    .bindThreadAndLifeCycle(this)
                    .subscribeBy (
                            onNext = { result ->
                                result.handleResult {
                                    // Other screens listening on RxBus can reload their homework
                                    // lists before this screen closes.
                                    RxBus.send(RefreshWorkEvent())
                                    finish()
                                }
                            },
                            onError = {
                                it.printStackTrace()
                                toast(it.message ?: "")
                            }
                    )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK && requestCode == CODE_SELECT){
            // Reads the chosen books that the picker returned under key_books.
            val select = data?.getSerializableExtra("key_books") as MutableList<BookResp>
            val newSelect = mutableListOf<WorkResp.PictureBooksBean>()
            select.forEach {
                // Copies each picked book's id, cover, title and description into a CONTENT item
                // for the grid.
                val bean = WorkResp.PictureBooksBean(WorkResp.PictureBooksBean.CONTENT)
                bean.homeworkPictureBookId = it.classPictureBookId.toString()
                bean.cover = it.cover
                bean.title = it.title
                bean.description = it.description
                newSelect.add(bean)
            }

            // The add tile is appended last, so it always sits at the end of the grid.
            val bean = WorkResp.PictureBooksBean()
            bean.isAdd = true
            newSelect.add(bean)
            // Replaces the previous selection entirely, so the grid shows exactly what the picker
            // returned.
            adapter.setNewData(newSelect)
            adapter.notifyDataSetChanged()
        }
    }
}
