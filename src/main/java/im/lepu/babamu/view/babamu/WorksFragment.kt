/*
 * Shows the picture books for the id passed in as key_cid, grouped under one title row per
 * homework date. newInstance stores the id in the arguments and onCreate reads it back into cId.
 * onViewCreated wires the list and then calls loadWorkList, which fetches the work list with the
 * stored user token and flattens it into wData for the adapter. Tapping a book's card opens
 * WorksDetailActivity with the same id, the book id and the date of that book's group.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.lepu.babamu.R
import im.lepu.babamu.adapter.WorkListAdapter
import im.lepu.babamu.bean.WorkResp
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseFragment
import io.reactivex.rxkotlin.subscribeBy

class WorksFragment : BaseFragment() {

    /**
     * Stays -1 when the fragment has no arguments or no key_cid, and is then sent as -1 to both
     * the request and the detail screen.
     */
    var cId = -1
    var workAdapter: WorkListAdapter = WorkListAdapter(null)
    var wData: MutableList<WorkResp.PictureBooksBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cId = arguments?.getInt("key_cid") ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_works, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every row takes a span size of 1, whether it is a title row or a book row.
        workAdapter.setSpanSizeLookup { _, _ ->
            1
        }

        workAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.card_view -> {
                    // The cast holds because loadWorkList only adds PictureBooksBean rows, and
                    // each book's time was copied from its group.
                    val item = workAdapter.data[position] as WorkResp.PictureBooksBean
                    startActivity(Intent(context, WorksDetailActivity::class.java).also {
                        it.putExtra("key_cid", cId)
                        it.putExtra("key_bid", item.homeworkPictureBookId?.toInt())
                        it.putExtra("key_time", item.time)
                    })
                }
            }
        }

        getView()!!.findViewById<RecyclerView>(R.id.rvWorks).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }

        getView()!!.findViewById<RecyclerView>(R.id.rvWorks).adapter = workAdapter

        loadWorkList()
    }

    fun loadWorkList() {

        // With no stored user info or no token, the method returns without a request and the list
        // keeps its current rows.
        val token = PreferenceUtil.getUserInfo()?.token ?: return

        bindThreadAndLifeCycle(ServiceManager.teacherService.getWorkList(token, cId), this).subscribeBy(
                onError = {
                    it.printStackTrace()
                },
                onNext = {
                    it.handleResult { data ->
                        wData.clear()
                        // Each homework date gets a title row followed by its picture books
                        data!!.forEach { group ->
                            wData.add(WorkResp.PictureBooksBean(0).apply {
                                time = group.homeworkTime
                            })
                            group.pictureBooks.forEach { book ->
                                book.itemType = 1
                                book.time = group.homeworkTime
                                wData.add(book)
                            }
                        }
                        // wData is cleared before each refill, so a reload replaces the rows
                        // instead of appending to them.
                        workAdapter.setNewData(wData)
                    }
                }
        )
    }

    companion object {
        fun newInstance(id: Int): WorksFragment {

            val args = Bundle()
            args.putInt("key_cid", id)
            val fragment = WorksFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
