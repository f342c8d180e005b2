/*
 * Lists the users the signed-in user has blocked, sorted by the pinyin of each display name, with
 * a side letter index for jumping through the list. The adapter is created with the activity and
 * attached in onCreate. Each time the activity resumes, onResume fetches the list again, converts
 * it with getSortData and gives the result to the adapter. Tapping a row opens that user's
 * profile.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.view.View
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.adapter.BlackListAdapter
import im.lepu.babamu.bean.BlackUser
import im.lepu.babamu.bean.SortModelBlackUser
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PinyinComparator
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.discover.ContactsProfileActivity
import io.reactivex.rxkotlin.subscribeBy
import io.rong.imkit.tools.CharacterParser
import java.util.Collections
import android.content.Intent
import kotlinx.android.synthetic.main.activity_black_list.*

class BlackListActivity : BaseActivity() {

    // This is a field so that the callbacks in onResume fill the same adapter that onCreate
    // attaches to the list.
    val adapter = BlackListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_black_list)
        nameIndex.setTextView(tvDialog)
        listView.adapter = adapter
        // s[0] is the touched letter. When no row starts with it, getPositionForSection returns -1
        // and the list stays where it is. Index 0 scrolls to the top.
        nameIndex.setOnTouchingLetterChangedListener { index, s ->
            val adapter = listView.adapter as BlackListAdapter
            val position = adapter.getPositionForSection(s[0])
            if (position != -1) {
                listView.setSelection(position)
            }
            if (index == 0) {
                listView.setSelection(0)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val userInfo = PreferenceUtil.userInfo
        val token = "${userInfo?.token}"

        ServiceManager.friendService
                .getBlackUserList(token)
                .bindThreadAndLifeCycle(this)
                .doOnSubscribe {
                    interlude.show(supportFragmentManager)
                }
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            it.handleResult { data ->
                                if (data?.blackUsers.isNullOrEmpty()) {
                                    adapter.setData(null)
                                    adapter.notifyDataSetChanged()

                                    nameIndex.visibility = View.INVISIBLE
                                    return@handleResult
                                }

                                nameIndex.visibility = View.VISIBLE
                                // The !! assertions hold because the check above has already
                                // returned when the data or its list is null.
                                val sortBlackUserData = getSortData(data!!.blackUsers!!)
                                adapter.setData(sortBlackUserData)
                                // The listener is replaced on every load and reads from this
                                // load's sorted list, so a tapped position matches the row the
                                // adapter shows.
                                listView.setOnItemClickListener { parent, view, position, id ->
                                    startActivity(Intent(this, ContactsProfileActivity::class.java)
                                            .putExtra("UserID", sortBlackUserData[position].userId.toString()))
                                }

                                adapter.notifyDataSetChanged()
                            }
                        }
                )

    }

    // Builds one sort model per user. The name is the note name unless it is null or exactly
    // empty, and otherwise the nickname, so a note name of only spaces is still used. The first
    // character of the name's pinyin becomes the sort string. A Latin letter is upper-cased into
    // the index letter, and anything else is filed under "#". For example, a pinyin starting with
    // "z" gets "Z", and one starting with "3" gets "#". The list is sorted with PinyinComparator
    // before it is returned.
    fun getSortData(blackList: List<BlackUser>): List<SortModelBlackUser> {

        val list = arrayListOf<SortModelBlackUser>()
        for (blackUser in blackList) {

            val name = if (blackUser.noteName?.trim() != null) {
                if (blackUser.noteName != "") {
                    blackUser.noteName
                } else blackUser.nickName

            } else {
                blackUser.nickName
            }

            val pinyin = CharacterParser.getInstance().getSelling(name)
            val sortString = pinyin.substring(0, 1)

            val sortModelBlackUser = SortModelBlackUser(name, blackUser.userId, blackUser.headPortrait, sortString)
            if (sortString.matches("[A-Z]|[a-z]".toRegex())) {
                sortModelBlackUser.letters = sortString.toUpperCase()
            } else {
                sortModelBlackUser.letters = "#"
            }
            list.add(sortModelBlackUser)
        }
        Collections.sort(list, PinyinComparator())
        return list
    }

}
