/*
 * Shows a two-column grid of levels loaded from the picture book service, and opens a screen for
 * the tapped level. Which screen opens depends on the "isFromJC" intent extra. onCreate reads that
 * flag, wires the adapter, click listener and empty view, and then calls getLevelList. Each
 * response replaces the adapter's data.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View

import im.lepu.babamu.R
import im.lepu.babamu.adapter.LevelListAdapter
import im.lepu.babamu.bean.LevelItem
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_level_list.*

class LevelListActivity : BaseActivity() {

    // Read once in onCreate. The click listener checks it at tap time: true opens
    // TaskListByLevelActivity, false opens TaskLineActivity.
    private var isFromJC: Boolean = false

    var levelListAdapter = LevelListAdapter(null)
    lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_list)
        isFromJC = intent.getBooleanExtra("isFromJC", false)
        rvLevelList.layoutManager = GridLayoutManager(this, 2)
        rvLevelList.adapter = levelListAdapter
        levelListAdapter.setOnItemClickListener { adapter, _, position ->
            val newIntent =
                when (isFromJC) {
                    true -> Intent(this@LevelListActivity, TaskListByLevelActivity::class.java)
                    false -> Intent(this@LevelListActivity, TaskLineActivity::class.java)
                }
            // The position indexes adapter.data, which holds the list last given to setNewData in
            // getLevelList. The item's level is passed on as the "level" extra.
            newIntent.putExtra("level", (adapter.data[position] as LevelItem).level)
            startActivity(newIntent)
        }
        // Inflated with rvLevelList as the layout parent but not attached to it, so the adapter
        // decides where to place it.
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, rvLevelList, false)
        levelListAdapter.emptyView = emptyView
        getLevelList()

    }

    private fun getLevelList() {
        // With no saved user token the method returns before any request is made, so the grid
        // keeps no items.
        val requestToken = PreferenceUtil.getUserInfo()?.token ?: return
        ServiceManager.pictureBookService.getLevelList(requestToken, "1")
            .bindThreadAndLifeCycle(this)
            .subscribeBy(
                onError = {
                    it.printStackTrace()
                },
                onNext = {
                    it.handleResult {
                        // A null payload becomes an empty list, so setNewData always gets a list
                        // and clears any items shown before.
                        val data = when (it) {
                            null -> ArrayList<LevelItem>()
                            else -> it
                        }
                        levelListAdapter.setNewData(data)
                    }
                }
            )
    }
}
