/*
 * Shows one class as two swipeable pages, books first and works second, for the class id and name
 * passed in the launching intent. The tab bar and the ViewPager each move the other when changed,
 * so taps and swipes stay in step. The top bar's right button forwards the same id and name to
 * AddWorkActivity. A bus subscription, held until ON_DESTROY, reloads the works page whenever a
 * RefreshWorkEvent arrives.
 */
package im.lepu.babamu.view.babamu

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import com.flyco.tablayout.listener.OnTabSelectListener
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.adapter.ClassPagerAdapter
import im.lepu.babamu.bean.TextTabEntity
import im.lepu.babamu.event.RefreshWorkEvent
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_class.*

class ClassActivity:BaseActivity(){


    lateinit var adapter: ClassPagerAdapter

    var mFragmentList = mutableListOf<Fragment>()

    lateinit var bookFragment: BooksFragment

    lateinit var workFragment: WorksFragment

    // Stays -1 when the intent carries no key_cid, and that value is then passed unchanged to both
    // fragments and to AddWorkActivity.
    var cId:Int = -1

    var cName:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class)
        cId = intent.getIntExtra("key_cid",-1)
        cName = intent.getStringExtra("key_cname")
        topBar.setTitle(cName)
        topBar.setOnRightClickCallback {
            val intent = Intent(this, AddWorkActivity::class.java)
            intent.putExtra("key_cid",cId)
            intent.putExtra("key_cname",cName)
            startActivity(intent)
        }
        // Tab order must match the order fragments are added to mFragmentList below, because tab
        // positions and page positions are used interchangeably in both listeners.
        tlClass.setTabData(arrayListOf(TextTabEntity(resources.getString(R.string.paintings)),
                TextTabEntity(resources.getString(R.string.works))))

        tlClass.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                vpClass.setCurrentItem(position)

            }

            override fun onTabReselect(position: Int) {

            }
        })
        vpClass.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                tlClass.setCurrentTab(position)
            }

        })

        // Both fragments are kept in fields; the bus handler at the end of onCreate calls
        // loadWorkList on workFragment directly.
        bookFragment = BooksFragment.newInstance(cId, "", 0)
        workFragment = WorksFragment.newInstance(cId)
        mFragmentList.add(bookFragment)
        mFragmentList.add(workFragment)
        adapter = ClassPagerAdapter(this, supportFragmentManager, mFragmentList)
        vpClass.adapter = adapter
        // With only two pages, a limit of 1 keeps the page not on screen alive, so switching tabs
        // does not recreate either fragment.
        vpClass.offscreenPageLimit = 1
        tlClass.currentTab = 0
        // Events other than RefreshWorkEvent are ignored, and disposing on ON_DESTROY stops
        // reloads from reaching a destroyed activity.
        RxBus.toObservable()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { event ->
                    when (event) {
                        is RefreshWorkEvent -> workFragment.loadWorkList()
                    }

                }
    }

}
