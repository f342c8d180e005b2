/*
 * Shows a class's picture books in a two-column grid and, depending on the mode, opens a book's
 * details or lets the user tick books. newInstance packs the class id, homework time and mode into
 * arguments that onCreate reads back, and onViewCreated wires the adapter and starts loadBookList.
 * In mode 1 a second request marks which books are enabled before the list is shown. Ids passed to
 * setSids pre-check matching books, and getSelectBooks hands the ticked items to the host.
 */
package im.lepu.babamu.view.babamu

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.adapter.BookListAdapter
import im.lepu.babamu.bean.BookResp
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.DisplayUtil
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseFragment
import im.lepu.babamu.view.widget.ListDecoration
import io.reactivex.rxkotlin.subscribeBy
import android.content.Intent

class BooksFragment:BaseFragment(){
    companion object {
        fun newInstance(id : Int,homeworkTime:String,type:Int):BooksFragment{
            val args = Bundle()
            args.putInt("key_cid",id)
            args.putInt("key_type",type)
            args.putString("key_time",homeworkTime)
            val fragment =BooksFragment()
            fragment.arguments = args
            return fragment
        }
    }
    /**
     * Stays -1 until onCreate reads key_cid, and is sent as the class id in both requests.
     */
    var cId = -1
    var bookAdapter = BookListAdapter(null)
    /**
     * 1 makes taps toggle a book's checked flag. Any other value makes taps open the detail
     * screen. The value is also copied to the adapter.
     */
    var type = 0
    var homeworkTime = ""
    /**
     * Each id is compared with classPictureBookId after toInt(), so every entry must parse as an
     * Int.
     */
    var sIds: List<String> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fallbacks only apply when arguments is null. A missing key inside a non-null Bundle
        // gives getInt's default of 0 instead.
        cId = arguments?.getInt("key_cid")?:-1
        type = arguments?.getInt("key_type")?:0
        homeworkTime = arguments?.getString("key_time")?:""
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_books,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.rvBooks).layoutManager = GridLayoutManager(activity,2)
        // 20dp is converted to pixels and passed to ListDecoration together with the span of 2,
        // which matches the grid's column count.
        val dp20 = DisplayUtil.dip2px(context!!,20f)
        this.view!!.findViewById<RecyclerView>(R.id.rvBooks).addItemDecoration(ListDecoration(2,dp20,true))
        bookAdapter.type = type
        bookAdapter.setOnItemClickListener { adapter, _, position ->
            when(type){
                1 -> {
                    // Only books the mode-1 merge marked enabled can be toggled. Others show a
                    // toast saying the book has already been assigned.
                    if (bookAdapter.getItem(position)?.enabled!!){
                        (adapter.data[position] as BookResp).checked = !(adapter.data[position] as BookResp).checked
                        adapter.notifyItemChanged(position)
                    }else{
                        Toast.makeText(activity,"该绘本已布置",Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {
                    // Outside mode 1, the tapped book's pictureBookId and classId are passed to
                    // the detail screen.
                    val intent = Intent(context,PictureBookDetailActivity::class.java)
                    intent.putExtra("key_picture_book_id",bookAdapter.data[position].pictureBookId)
                    intent.putExtra("key_cid",bookAdapter.data[position].classId)
                    startActivity(intent)
                }
            }

        }
        this.view!!.findViewById<RecyclerView>(R.id.rvBooks).adapter = bookAdapter
        loadBookList()
    }

    /**
     * Does nothing when no token is stored. Both requests are bound to this fragment's lifecycle
     * through bindThreadAndLifeCycle, and errors are only printed, leaving the list as it was.
     */
    private fun loadBookList(){
        val userInfo = PreferenceUtil.getUserInfo()
        val token = userInfo?.token
        if (token != null) {
            ServiceManager.teacherService.getBookList(token,cId)
                .bindThreadAndLifeCycle(this)
                .subscribeBy (
                    onError = {
                        it.printStackTrace()
                    },
                    onNext = { result ->
                        result.handleResult { data ->
                            if (type == 1){
                                // In mode 1 the book list is held back until the books for this
                                // class and homeworkTime arrive, and then the two are merged.
                                ServiceManager.teacherService.getPictureBooksByClassAndTime(token,cId,homeworkTime)
                                    .bindThreadAndLifeCycle(this)
                                    .subscribeBy (
                                        onError = {
                                            it.printStackTrace()
                                        },
                                        onNext = { result ->
                                            result.handleResult {
                                                // Pre-checks each book whose classPictureBookId
                                                // equals one of sIds. For example, sIds ["7"] checks
                                                // the book with classPictureBookId 7.
                                                if (sIds.size != 0){
                                                    data?.let { list ->
                                                        for (book in list){
                                                            for (sid in sIds){
                                                                if (book.classPictureBookId == sid.toInt()){
                                                                    book.checked = true
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // A book becomes enabled when its pictureBookId
                                                // appears among the second response's items. Books
                                                // without a match are left unchanged.
                                                data?.let { list ->
                                                    for (book in list){
                                                        it?.let {
                                                            for (item in it){
                                                                if (item.pictureBookId == book.pictureBookId){
                                                                    book.enabled = true
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // setNewData replaces the adapter's list, so the
                                                // checked and enabled flags have to be set before
                                                // this call to show up.
                                                bookAdapter.setNewData(data)
                                            }
                                        }
                                    )
                            }else{
                                // The other modes apply the same pre-check but skip the enabled
                                // lookup, since taps there open details instead of toggling.
                                if (sIds.size != 0){
                                    data?.let {
                                        for (book in it){
                                            for (sid in sIds){
                                                if (book.classPictureBookId == sid.toInt()){
                                                    book.checked = true
                                                }
                                            }
                                        }
                                    }
                                }
                                bookAdapter.setNewData(data)
                            }

                        }
                    }
                )

        }
    }

    /**
     * Returns null in mode 0. Otherwise it returns the checked books in adapter order, which may
     * be an empty list.
     */
    fun getSelectBooks():List<BookResp>? {
        if (type == 0){
            return null
        }else{
            val data = ArrayList<BookResp>()
            for (it in bookAdapter.data){
                if (it.checked){
                    data.add(it)
                }
            }
            return data
        }

    }

    /**
     * The ids are only read inside loadBookList's response callbacks. Setting them after the list
     * has arrived does not re-check books that are already shown.
     */
    fun setSids(ids : List<String>){
        this.sIds = ids
    }
}
