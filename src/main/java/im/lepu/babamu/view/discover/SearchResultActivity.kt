/*
 * Looks up a user by the phone number typed into the search field, then opens that user's profile.
 * The text watcher shows the search button only while the input is non-blank, and copies the input
 * into searchText. The click handler sends searchText, not the edit field, to the friend service.
 * The request is bound to this activity through bindThreadAndLifeCycle. On success the found user
 * id goes to ContactsProfileActivity; on error the stack trace is printed and the message is
 * toasted.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import im.lepu.babamu.R
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.toast
import kotlinx.android.synthetic.main.activity_search_result.*
import org.jetbrains.anko.startActivity

class SearchResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        searchConditionET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotBlank()) {
                    searchButton.visibility = View.VISIBLE
                    // searchText only changes on non-blank input, so clearing the field leaves the
                    // old query in place. The button is hidden at that point, so the old query
                    // cannot be sent.
                    searchText.text = s.toString()
                } else {
                    searchButton.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The query comes from searchText. It matches the field whenever the button is
                // visible, because both are set in the same non-blank branch.
                ServiceManager.friendService.checkFriendByMobilePhone(PreferenceUtil.userInfo?.token ?: "", searchText
                        .text.toString()
                ).bindThreadAndLifeCycle(this@SearchResultActivity)
                        .subscribe({ httpResult ->
                            httpResult.handleResult {
                                val id = it?.friendInfo?.userId
                                // The id goes in the "UserID" extra. It is null when the response
                                // has no friendInfo.
                                startActivity<ContactsProfileActivity>("UserID" to id)
                            }
                        },
                                {
                                    it.printStackTrace()
                                    toast(it.message)
                                }
                        )
            }
        })
    }
}
