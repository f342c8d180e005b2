/*
 * Lets the user pick a city as their profile area. A city list is parsed from a JSON string
 * resource, sorted by pinyin, and shown in a ListView whose header holds a search box and the
 * current location. Searching swaps the adapter data and the captured shownData list together, so
 * item clicks index into what is actually on screen. A single location fix fills the header's
 * location text. Any chosen area goes through updateArea, which sends it to the user service,
 * caches it locally, returns it to the caller and finishes.
 */
package im.lepu.babamu.view.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HeaderViewListAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson

import im.lepu.babamu.R
import im.lepu.babamu.adapter.CityAdapter
import im.lepu.babamu.bean.CityInfo
import im.lepu.babamu.bean.ModifyUserInfoReq
import im.lepu.babamu.bean.SortModelCity
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PinyinComparator
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.openKeyboard
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy
import io.rong.imkit.tools.CharacterParser

import kotlinx.android.synthetic.main.activity_area.*

import java.util.Collections

class AreaActivity : BaseActivity() {

    /**
     * Holds the header row's controls, looked up once from the inflated header layout.
     */
    class ViewHolder(view: View) {
        val llytSearch: LinearLayout = view.findViewById(R.id.llyt_search)
        val edtSearch: EditText = view.findViewById(R.id.edt_search)
        val flytSearch: FrameLayout = view.findViewById(R.id.flyt_search)
        val tvLocationNow: TextView = view.findViewById(R.id.tv_location_now)
    }

    //声明AMapLocationClient类对象
    private var mLocationClient: AMapLocationClient? = null
    //声明定位回调监听器
    private var mLocationListener: AMapLocationListener? = null
    //声明AMapLocationClientOption对象
    private var mLocationOption: AMapLocationClientOption? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_area)

        // The permission check only opens a dialog when coarse location is not granted; init runs
        // either way.
        checkPermission()
        init()
    }

    private fun init() {

        areaIndex.setTextView(tvDialog)

        // The whole city catalogue is a JSON string resource, parsed into CityInfo on each call to
        // init.
        val cities = Gson().fromJson(resources.getString(R.string.cities), CityInfo::class.java)
        // shownData starts as the full sorted list and is captured by the listeners below, which
        // replace it whenever the search text changes.
        val data = getSortData(cities)
        //当前列表中展示的数据
        var shownData: List<SortModelCity> = data

        val headView = LayoutInflater.from(this).inflate(R.layout.header_select_citys, listView, false)
        val holder = ViewHolder(headView)

        // With a header present, ListView wraps the adapter set on the next line in a
        // HeaderViewListAdapter, which is why every later cast to HeaderViewListAdapter succeeds.
        if (listView.headerViewsCount == 0) {
            listView.addHeaderView(headView)
        }
        listView.adapter = CityAdapter(this)
        (listView.adapter as HeaderViewListAdapter).wrappedAdapter.let {
            (it as CityAdapter).setData(data)
        }
        // Tapping the search frame hides the placeholder row, shows the edit text, focuses it and
        // opens the keyboard.
        holder.flytSearch.setOnClickListener {
            holder.llytSearch.visibility = View.INVISIBLE
            holder.edtSearch.run {
                visibility = View.VISIBLE
                requestFocus()
                openKeyboard(holder.edtSearch, this@AreaActivity)
            }
        }

        holder.edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank or cleared text restores the placeholder and the full list.
                if (s.isNullOrBlank()) {
                    holder.llytSearch.visibility = View.VISIBLE
                    holder.edtSearch.visibility = View.INVISIBLE
                    shownData = data
                    (listView.adapter as HeaderViewListAdapter).wrappedAdapter.let {
                        (it as CityAdapter).setData(data)
                    }
                } else {
                    val searchResultData = arrayListOf<SortModelCity>()
                    //遍历原始数据，匹配搜索，添加到展示的List中
                    for (sortModel in data) {
                        var name = sortModel.city
                        // A city matches if its name contains the query anywhere, or if its pinyin
                        // string starts with the query. The startsWith check is case-sensitive, so
                        // a Latin query must match the case the parser returns.
                        if (name.indexOf(s.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(s.toString())) {
                            searchResultData.add(sortModel)
                        }
                    }
                    // Keeping shownData in step with the adapter matters because the item click
                    // handler reads from shownData, not from the adapter.
                    shownData = searchResultData
                    //list数据改变后，刷新ListView
                    (listView.adapter as HeaderViewListAdapter).wrappedAdapter.let {
                        (it as CityAdapter).setData(searchResultData)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        holder.tvLocationNow.setOnClickListener {
            holder.tvLocationNow.text.toString().let {
                // While the text is still the GPSing placeholder, taps are ignored so the
                // placeholder is never submitted as an area.
                if (it != resources.getString(R.string.GPSing)) {
                    updateArea(it)
                }
            }
        }
        // Position 0 is the header, so list positions are offset by one: a click at position 3
        // selects shownData[2].
        listView.setOnItemClickListener { parent, view, position, id ->
            if (position != 0) {
                val item = shownData[position - 1]
                updateArea("${item.province} ${item.city}")
            }
        }
        areaIndex.setOnTouchingLetterChangedListener { index: Int, s: String ->
            //该字母首次出现的位置
            (listView.adapter as HeaderViewListAdapter).wrappedAdapter.let {
                // A result of -1 means no shown city has that letter. Otherwise, one is added to
                // skip the header, so an adapter index of 5 selects list row 6.
                val position = (it as CityAdapter).getPositionForSection(s[0])
                if (position != -1) {
                    listView.setSelection(position + 1)
                }
            }
            // The first index entry scrolls to the very top, including the header.
            if (index == 0) {
                listView.setSelection(0)
            }
        }

        //设置定位回调监听
        mLocationListener = AMapLocationListener { amapLocation ->
            if (amapLocation != null) {
                // An errorCode of 0 is AMap's success case. The text uses the same "province city"
                // format as a list click, so both paths submit the same shape of string.
                if (amapLocation.errorCode == 0) {
                    //定位成功回调信息，设置相关消息
                    Log.i("currentLocation", "currentLat : ${amapLocation.province} currentLon : ${amapLocation.city}")
                    // The text is set on the UI thread.
                    runOnUiThread {
                        holder.tvLocationNow.text = "${amapLocation.province} ${amapLocation.city}"
                    }
                }
            }
        }

        // Starts a one-shot location request using the listener just assigned, so the listener
        // must be set before this call.
        getCurrentLocationLatLng()
    }

    /**
     * Nothing is sent when there is no cached user info or no token; the null check covers both
     * cases.
     */
    private fun updateArea(city: String) {
        //城市名称
        PreferenceUtil.getUserInfo()?.token.let {
            if (it != null) {
                ServiceManager.userService.modifyUserInfo(ModifyUserInfoReq(it).apply { area = city })
                        .bindThreadAndLifeCycle(this)
                        .doOnSubscribe {
                            // The progress dialog is shown on subscribe and dismissed in both the
                            // error and the next branch.
                            interlude.show(supportFragmentManager)
                        }
                        .subscribeBy(
                                onError = {
                                    it.printStackTrace()
                                    if (interlude.isShowing()) {
                                        interlude.dismiss()
                                    }
                                },
                                onNext = {
                                    if (interlude.isShowing()) {
                                        interlude.dismiss()
                                    }
                                    it.handleResult {
                                        // Inside the handleResult block, the cached user info is
                                        // read again, its area is replaced and it is stored back.
                                        // If the cache holds no user, setUserInfo receives null.
                                        Toast.makeText(this, resources.getString(R.string.success), Toast.LENGTH_SHORT).show()
                                        PreferenceUtil.getUserInfo().apply {
                                            this?.area = city
                                        }.let {
                                            PreferenceUtil.setUserInfo(it)
                                        }
                                        // The caller gets the chosen string under the "area" extra
                                        // before the activity closes.
                                        setResult(Activity.RESULT_OK, Intent().putExtra("area", city))
                                        finish()
                                    }
                                }
                        )
            }
        }
    }

    /**
     * 为ListView填充数据
     * @param cities
     */
    private fun getSortData(cities: CityInfo): MutableList<SortModelCity> {
        // Flattens every province's cities into one list, tagging each city with its province and
        // the first character of its pinyin.
        val sortList = arrayListOf<SortModelCity>()
        cities.provinces.forEach {
            it.citys.forEach { city ->
                val pinyin = CharacterParser.getInstance().getSelling(city.citysName)
                val sortString = pinyin.substring(0, 1)
                val sortModel = SortModelCity(it.provinceName, city.citysName, sortString)
                // Latin first characters become an uppercase index letter; anything else is filed
                // under "#".
                if (sortString.matches("[A-Z]|[a-z]".toRegex())) {
                    //是否是字母开头
                    sortModel.letters = sortString.toUpperCase()
                } else {
                    sortModel.letters = "#"
                }
                sortList.add(sortModel)
            }
        }

        // 根据a-z进行排序源数据
        Collections.sort(sortList, PinyinComparator())
        // The list is sorted by PinyinComparator before it is returned.
        return sortList
    }

    private fun getCurrentLocationLatLng() {
        // The client uses the application context, and the listener set in init is attached before
        // the request starts.
        mLocationClient = AMapLocationClient(applicationContext)
        mLocationOption = AMapLocationClientOption()
        mLocationClient?.run {
            setLocationListener(mLocationListener)
            mLocationOption?.run {
                //设置定位模式为高精度模式
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                //单次定位，并返回地址信息
                isOnceLocation = true
                // Asking for address data is what fills the province and city fields read by the
                // listener.
                isNeedAddress = true
            }
            setLocationOption(mLocationOption)
            startLocation()
        }
    }

    private fun openDialog() {
        AlertDialog.Builder(this).run {
            // Offers a shortcut to this app's system settings page so the user can grant location;
            // cancel just closes the dialog.
            setMessage("您需要在设置中打开权限(位置信息)")
            setNegativeButton(R.string.cancel) { dialog, i -> }
            setPositiveButton("确认") { d, i ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null)))
            }
            show()
        }
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            openDialog()
        }
    }


    /**
     * Releases the location client created in getCurrentLocationLatLng.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Releases the location client that init() created.
        mLocationClient?.onDestroy()
    }

    /**
     * On first launch onStart follows onCreate, so startLocation is called a second time on a
     * client that init already started.
     */
    override fun onStart() {
        super.onStart()
        mLocationClient?.startLocation()//启动定位
    }

    /**
     * Location is stopped on pause and started again only by the next onStart.
     */
    override fun onPause() {
        super.onPause()
        mLocationClient?.stopLocation()//停止定位
    }
}
