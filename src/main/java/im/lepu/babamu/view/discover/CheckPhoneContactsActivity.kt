/*
 * Shows the phone's contacts that have mobile-style numbers under a search header, each paired
 * with a PhoneContactsBaBaMuInfo from the friend service. A CursorLoader reads each contact's
 * name, number and photo. onLoadFinished normalises the numbers, keeps the matching contacts in
 * listContacts and sends all their numbers in one checkFriends call. The reply is paired with
 * listContacts by position before the adapter is filled. The interlude dialog shown when the
 * loader is created is dismissed on every finishing path.
 */
package im.lepu.babamu.view.discover

import android.annotation.SuppressLint
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import im.lepu.babamu.R
import im.lepu.babamu.adapter.PhoneContactsAdapter
import im.lepu.babamu.adapter.SimpleViewHolder
import im.lepu.babamu.bean.CheckFriendsReq
import im.lepu.babamu.bean.PhoneContacts
import im.lepu.babamu.bean.PhoneContactsBaBaMuInfo
import im.lepu.babamu.network.Result
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.logE
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_check_phone_contacts.*
import kotlinx.android.synthetic.main.contacts_search_layout.view.*
import me.yokeyword.indexablerv.IndexableHeaderAdapter

class CheckPhoneContactsActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds every contact kept by onLoadFinished, in cursor order. The search watcher filters this
     * list, and the checkFriends reply is matched to it by index.
     */
    val listContacts = mutableListOf<PhoneContacts>()
    var phoneContactsAdapter = PhoneContactsAdapter()
    /**
     * On each edit the header's watcher filters listContacts by name, case-sensitively. An empty
     * query matches every name, since any string contains the empty string, so clearing the box
     * restores the full list.
     */
    var searchAdapter =
        SearchAdapter(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var filterList = listContacts.filter { it.name.contains(s.toString()) }
                phoneContactsAdapter.setDatas(filterList)
                phoneContactsAdapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_phone_contacts)
        phoneContactsRV.apply {
            setLayoutManager(LinearLayoutManager(this@CheckPhoneContactsActivity))
            setAdapter(phoneContactsAdapter)
            setOverlayStyle_MaterialDesign(resources.getColor(R.color.colorPrimary))
        }
        // Reuses an existing loader with id 4641, or creates one through onCreateLoader.
        loaderManager.initLoader(4641, null, this@CheckPhoneContactsActivity)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The dialog shown here must be dismissed by one of the finishing paths: success, failure,
        // no numbers, or loader reset.
        interlude.show(supportFragmentManager)
        return CursorLoader(
                this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                ),
                null,
                null,
                null
        )
    }

    @SuppressLint("CheckResult")
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor) {
        val listNumber = mutableListOf<String>()
        // A loader kept over a rotation hands the same cursor again, already read to its end.
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            val name = data.getString(0)
            var number = data.getString(1)
            // Example: "+86 138-0000-0000" loses its spaces, dashes and "+86" text and becomes
            // "13800000000", which passes the check below.
            number = number.replace(" ", "").replace("-", "").replace("+86", "")
            val avatar = data.getString(2)
            logE("${name}-->${number}-->${avatar} ")
            // Only numbers of exactly eleven digits that start with 1 are kept. The contact and
            // its number are added together, so both lists share indices. A null name falls back
            // to the number.
            if (number.matches("^1\\d{10}$".toRegex())) {
                listContacts.add(PhoneContacts(name ?: number, number, avatar))
                listNumber.add(number)
            }
        }
        if (listNumber.isNotEmpty()) {
            // All kept numbers go in a single request. If there is no user info, an empty token is
            // sent.
            ServiceManager.friendService.checkFriends(CheckFriendsReq(userInfo?.token ?: "", listNumber)).bindThreadAndLifeCycle(this)
                    .subscribe({ response: Result<List<PhoneContactsBaBaMuInfo>> ->
                        if (interlude.isShowing) {
                            interlude.dismiss()
                        }
                        response.handleResult {result->
                            result?.let {
                                // Reply item i is written to listContacts[i], so the reply must
                                // follow the order of the numbers sent.
                                result.forEachIndexed { i, babamuInfo ->
                                    listContacts[i].baBaMuInfo = babamuInfo
                                }
                                phoneContactsAdapter.setDatas(listContacts)
                                phoneContactsAdapter.notifyDataSetChanged()
                                phoneContactsRV.addHeaderAdapter(searchAdapter)
                            }
                        }
                    }, { throwable ->
                        if (interlude.isShowing) {
                            interlude.dismiss()
                        }
                        throwable.printStackTrace()
                        toast(throwable.message)
                    })
        } else {
            // With no usable numbers no request is made. The toast is shown and the dialog is
            // closed.
            toast("通讯录里没有手机号码")
            if (interlude.isShowing) {
                interlude.dismiss()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
        if (interlude.isShowing) {
            interlude.dismiss()
        }
    }

    /**
     * Built over a single empty-string item, so it yields one contacts_search_layout row whose
     * text box drives the list through the given watcher.
     */
    class SearchAdapter(private val textWatcher: TextWatcher) : IndexableHeaderAdapter<String>(null, null, listOf("")) {
        override fun onCreateContentViewHolder(parent: ViewGroup): SimpleViewHolder {
            return SimpleViewHolder.createViewHolder(parent, R.layout.contacts_search_layout)
        }

        override fun getItemViewType(): Int {
            return 2
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: String) {
            holder.itemView.apply {
                // A header bound again keeps its watcher, so it is added only once.
                conditionET.removeTextChangedListener(textWatcher)
                conditionET.addTextChangedListener(textWatcher)
            }
        }

    }
}
