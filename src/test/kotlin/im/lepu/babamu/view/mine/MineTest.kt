/*
 * Robolectric tests for the mine tab of MainActivity and the screens it leads to: profile editing,
 * area picking, the points mall, homework, works, favourites, history, new words, settings,
 * password, privacy, black list and feedback. Each test signs in through AppTest, drives the UI by
 * view ids, idles the main looper, and checks both the screen and what the fake server recorded in
 * server.store, server.calls and server.files. Failures are forced by adding route names to
 * server.down, after which the screen is expected to close its interlude dialog and toast
 * serverDown. The helpers chain: fromTab signs in, opens the mine tab, taps a row and builds the
 * started activity, and edit runs an editor for its result and hands that result back.
 */
package im.lepu.babamu.view.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.adapter.CityAdapter
import im.lepu.babamu.bean.BlackReq
import im.lepu.babamu.bean.DoneReadPictureBookReq
import im.lepu.babamu.bean.FavoritePictureBookReq
import im.lepu.babamu.bean.LikeProductReq
import im.lepu.babamu.bean.MarkNewWordReq
import im.lepu.babamu.bean.MusicIDRequest
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.md5LowerCase
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.LoginActivity
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.babamu.PictureBookDetailActivity
import im.lepu.babamu.view.babamu.ProductDetailActivity
import im.lepu.babamu.view.babamu.ShareBottomSheet
import im.lepu.babamu.view.babamu.VideoPlayActivity
import im.lepu.babamu.view.babamu.WorkDoneDetailActivity
import im.lepu.babamu.view.discover.ContactsProfileActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.SocialRoutes
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Locale

/** The geocoder of this host: every place is in Guangzhou. */
@Implements(Geocoder::class)
class GuangzhouGeocoder {
    /**
     * Robolectric calls this in place of Geocoder.getFromLocation only in tests that list this
     * class in their Config shadows. It ignores the coordinates and maxResults and always answers
     * one address. The area screen joins its admin area and locality with a space, which is the
     * text the area tests wait for.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply { adminArea = "广东省"; locality = "广州市" })
}

/**
 * server, signIn, connect and waitUntil come from AppTest. JUnit makes a new instance for each
 * test, so the fields below are computed again for every test.
 */
class MineTest : AppTest() {
    /**
     * This is a getter rather than a stored value, so every access returns the application of the
     * running test's Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are ISO yyyy-MM-dd strings from LocalDate.toString, matched against the date headers
     * of grouped lists. Seeded rows from the day before show yesterday, and rows the test creates
     * show today.
     */
    private val today = LocalDate.now().toString()
    private val yesterday = LocalDate.now().minusDays(1).toString()
    /** What a request that the server answers with 500 tells the user. */
    private val serverDown = "HTTP 500 Internal Server Error"

    /**
     * Runs every task already queued on the main looper, so work that a click posts has finished
     * before the next assertion. Every UI helper below ends with it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity on its third tab, the mine tab. */
    private fun mineTab(): ActivityController<MainActivity> {
        // setup drives the activity through create, start, postCreate, resume and visible, so its
        // fragments are attached before the tab is clicked.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        (controller.get().findViewById<ViewGroup>(R.id.mainTabLayout).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        idle()
        return controller
    }

    /**
     * This is the fragment currently in fragmentContent. The !! makes a test fail at once if none
     * is attached.
     */
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragmentContent)!!

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The hint that a TextAndMoreItemView row shows. */
    private fun Activity.hint(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.contentTV).hint.toString()

    /**
     * Clicks the view and then idles, so anything the click posted to the main thread has run on
     * return.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the view and returns the intent of the screen it started. */
    private fun Activity.tapped(id: Int): Intent {
        // nextStartedActivity removes the oldest recorded intent from the shadow's queue. Each
        // call therefore consumes one start, and a tap that started nothing returns null, which
        // the callers' non-null access turns into a failure.
        tap(id)
        return shadowOf(this).nextStartedActivity
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        // The intent must be explicit, or component!! throws. Checking the class name first makes
        // a wrong route fail as a plain mismatch instead of building the wrong screen.
        assertEquals(type.name, intent.component!!.className)
        // The activity is built with the started intent, so its extras reach the screen just as
        // they would from the real start.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Signs in, taps the row of the mine tab, and returns the screen it opened. */
    private fun <T : Activity> fromTab(phone: String, row: Int, type: Class<T>): T {
        // A fresh MainActivity is built on each call. Two calls in one test therefore give two
        // independent tabs for whichever user signed in last.
        signIn(phone)
        return open(type, mineTab().get().tapped(row))
    }

    /** The settings screen, opened from the mine tab for its result. */
    private fun settings(phone: String): SettingActivity {
        // The settings row starts its screen for a result, so its intent lies in
        // nextStartedActivityForResult and not in nextStartedActivity. That is why this helper
        // cannot use tapped.
        signIn(phone)
        val main = mineTab().get()
        main.tap(R.id.settingLayout)
        return open(SettingActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
    }

    /**
     * The bottom bar has the same shape as the main tab layout: child 0 is the strip and position
     * picks the tab.
     */
    private fun Activity.bottomTab(position: Int) {
        (findViewById<ViewGroup>(R.id.bottomBar).getChildAt(0) as ViewGroup).getChildAt(position).performClick()
        idle()
    }

    private fun RecyclerView.layOut() {
        // The view is measured and laid out at a fixed 1080 by 20000 px. This makes the
        // RecyclerView bind a view holder for every row that fits that height. Without this pass,
        // findViewHolderForAdapterPosition returns null for rows that were never bound.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    /**
     * The list is laid out again on each call, so rows reflect the adapter's latest data after a
     * reload or a delete.
     */
    private fun RecyclerView.row(position: Int): View {
        layOut()
        // The !! fails the test when the position is past the adapter or past the rows bound
        // within 20000 px.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** What each row of the list shows first: its date, title or name. */
    private fun RecyclerView.rows(): List<String> = (0 until (adapter?.itemCount ?: 0)).map { i ->
        val row = row(i)
        // Each row reports the first of these ids it holds: a date header row gives its
        // group_item_time, a book or work row its title, and a person or commodity row its name.
        // For the homework list this yields a today header followed by the book's title. first()
        // throws if a row holds none of the four ids.
        listOf(R.id.group_item_time, R.id.title, R.id.name, R.id.commodity_name).mapNotNull { row.findViewById<TextView>(it) }.first().text.toString()
    }

    /** Answers the picture picker that the activity started, as the host does, with these files. */
    private fun Activity.pick(vararg files: File) {
        // The activity must have started a GET_CONTENT picker for its result. Its intent is reused
        // below, so the result is routed to the same request code.
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The first file becomes the ClipData's only item, with an empty label, and the rest are
        // added after it. Several files therefore arrive as one multi-item clip, and files must
        // not be empty.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        // receiveResult calls the activity's onActivityResult with RESULT_OK and the clip, just as
        // a picker returning would.
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /**
     * Copies the bytes the fake server holds under from into the app cache as name. An upload can
     * then be compared byte for byte with what server.files stores afterwards. The !! fails if the
     * server has no such key.
     */
    private fun picture(name: String, from: String) = File(app.cacheDir, name).apply { writeBytes(server.files[from]!!) }

    /** Runs the editor that the row starts for its result, saves what it holds, and hands its result back. */
    private fun <T : Activity> InformationActivity.edit(row: Int, type: Class<T>, change: T.() -> Unit): T {
        // The row starts the editor for its result. Its intent is kept so the result can be
        // delivered back under the same request.
        tap(row)
        val started = shadowOf(this).nextStartedActivityForResult
        val editor = open(type, started.intent)
        // change runs inside the editor before saving. It may also tap and assert there, as the
        // blank-nickname check does.
        editor.change()
        editor.tap(R.id.actionRight)
        // actionRight saves through the server. The editor finishes only after the server has
        // answered, so waiting on isFinishing also waits for the request.
        waitUntil { editor.isFinishing }
        // The editor's result code and intent are handed to InformationActivity's
        // onActivityResult, which is what refreshes the row hints the tests read next.
        shadowOf(this).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        // The editor is returned so a caller can still read its views after it finished, as the
        // signature counter check does.
        return editor
    }

    @Test
    fun studentTabShowsTheServersProfileOpensItsRowsAndSharesTheApp() {
        signIn("13800000001")
        // The nickname is changed in the server store after sign-in. Seeing the new name on the
        // tab proves the tab fetched the profile and did not just show the stored one.
        server.store.userById("10001").nickname = "小明明"
        val controller = mineTab()
        val main = controller.get()
        assertTrue(main.shown is StudentMineFragment)
        waitUntil { main.text(R.id.name) == "小明明" }
        // The fetched profile is also written back to PreferenceUtil.
        assertEquals("小明明", PreferenceUtil.userInfo?.nickname)
        assertEquals("120", main.text(R.id.bbbPrice))
        assertEquals("13800000001", main.text(R.id.mobile))
        assertEquals("一年级一班", main.text(R.id.className))
        // For a signed-in user the class name shows and the login prompt stays hidden.
        assertTrue(main.visible(R.id.className) && !main.visible(R.id.loginOrRegister))
        // Each row starts its own screen, and tapped consumes exactly one started intent per row.
        // A row that started a second activity would therefore shift every later check.
        for ((row, screen) in listOf(R.id.avatarLayout to InformationActivity::class, R.id.qrCodeLayout to QRCodeCardActivity::class,
                R.id.bbbLayout to PointsActivity::class, R.id.homeworkLayout to HomeworkActivity::class,
                R.id.showLayout to ShowActivity::class, R.id.collectLayout to CollectActivity::class,
                R.id.historyLayout to HistoryActivity::class, R.id.newWordsLayout to NewWordsActivity::class)) {
            assertEquals(screen.java.name, main.tapped(row).component!!.className)
        }

        main.tap(R.id.shareLayout)
        // The share sheet lives in the child fragment manager of the shown fragment under this
        // tag, not in the activity's manager.
        val sheet = main.shown.childFragmentManager.findFragmentByTag("ShareSheet") as ShareBottomSheet
        sheet.view!!.findViewById<View>(R.id.llwf).performClick()
        idle()
        // Tapping llwf starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT. Its text must end with the share link that carries this user's id.
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://www.share-site.example/u/10001"))
        assertTrue(ShadowToast.showedToast("分享成功"))

        // logged in elsewhere: the refresh fails, and the tab keeps showing the stored user
        server.store.userById("10001").token = "elsewhere"
        // Pausing and resuming makes the tab refresh the profile. This second getUserInfo call
        // fails because the stored token is no longer the server's.
        controller.pause().resume()
        waitUntil { server.calls.count { it == "user/getUserInfo" } == 2 }
        // A failed refresh changes nothing on screen, so there is no view state to wait for. The
        // sleep lets the response arrive before idle runs its callback, and the tab must still
        // show the stored user.
        Thread.sleep(200)
        idle()
        assertTrue(main.visible(R.id.name) && !main.visible(R.id.loginOrRegister))
    }

    @Test
    fun teacherTabOpensItsRowsAndLogsOutToTheGuestTab() {
        // connect is used rather than signIn, so that logging out can later be seen in RongIM's
        // connection status.
        connect("13800000002")
        val controller = mineTab()
        val main = controller.get()
        assertTrue(main.shown is TeacherMineFragment)
        waitUntil { main.text(R.id.name) == "王老师" }
        assertEquals("老师", main.text(R.id.teacher))
        for ((row, screen) in listOf(R.id.avatarLayout to InformationActivity::class, R.id.qrCodeLayout to QRCodeCardActivity::class,
                R.id.collectLayout to CollectActivity::class, R.id.historyLayout to HistoryActivity::class)) {
            assertEquals(screen.java.name, main.tapped(row).component!!.className)
        }

        main.tap(R.id.settingLayout)
        val started = shadowOf(main).nextStartedActivityForResult
        val setting = open(SettingActivity::class.java, started.intent)
        // Logout clears the token on the server and the user in PreferenceUtil, and disconnects
        // RongIM, before the settings screen finishes.
        setting.tap(R.id.logout)
        waitUntil { setting.isFinishing }
        assertNull(server.store.userById("10002").token)
        assertNull(PreferenceUtil.userInfo)
        assertEquals(ConnectionStatus.DISCONNECTED, RongIM.getInstance().currentConnectionStatus)
        // The logout result is handed to the tab that started settings for it, and the tab then
        // hides the user's name.
        shadowOf(main).receiveResult(started.intent, shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        idle()
        assertFalse(main.visible(R.id.name))

        // back on the tab: the guest's student tab, whose rows lead to log-in
        controller.pause().resume()
        idle()
        assertTrue(main.shown is StudentMineFragment)
        assertTrue(main.visible(R.id.loginOrRegister))
        assertEquals(LoginActivity::class.java.name, main.tapped(R.id.homeworkLayout).component!!.className)
    }

    @Test
    fun anAvatarThatFailsClosesTheDialogAndIsNotTaken() {
        // Storage permissions are granted first, so picking from the gallery goes straight to the
        // picker without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val info = fromTab("13800000001", R.id.avatarLayout, InformationActivity::class.java)
        val avatar = PreferenceUtil.userInfo!!.avatar
        // Opens the avatar popup, chooses the gallery, answers the picker with one picture, and
        // waits until the interlude dialog has closed, whatever the outcome.
        fun pickAvatar() {
            info.tap(R.id.avatarLayout)
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.gallery).performClick()
            info.pick(picture("face.png", "commodity/2.png"))
            waitUntil { !info.interlude.isShowing }
        }
        // the upload fails
        server.down += "babamu"
        pickAvatar()
        assertTrue(ShadowToast.showedToast("头像上传失败"))
        // uploaded, but logged in elsewhere: the server refuses the new avatar
        server.down.clear()
        server.store.userById("10001").token = "elsewhere"
        pickAvatar()
        // The upload succeeded this time and the profile change did reach the server. The refusal
        // comes from modifyUserInfo, so no success toast appears and the stored avatar stays as it
        // was.
        assertTrue(server.calls.contains("user/modifyUserInfo"))
        assertFalse(ShadowToast.showedToast(app.getString(R.string.modifyAvatarSuccess)))
        assertEquals(avatar, PreferenceUtil.userInfo!!.avatar)
    }

    @Test
    fun profileChangesReachTheServerAndTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val info = fromTab("13800000001", R.id.avatarLayout, InformationActivity::class.java)
        // The row hints show the profile's current values before anything is changed.
        assertEquals("小明", info.hint(R.id.nickNameLayout))
        assertEquals("一年级一班", info.hint(R.id.classNameLayout))

        // avatar: picked, uploaded to the bucket, then set on the profile by its key
        info.tap(R.id.avatarLayout)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.gallery).performClick()
        val face = picture("face.png", "commodity/2.png")
        info.pick(face)
        waitUntil { ShadowToast.showedToast(app.getString(R.string.modifyAvatarSuccess)) }
        val avatar = server.store.userById("10001").avatar
        // The server's avatar value is a full url. Removing server.base() leaves the file key, and
        // the bytes stored under that key must equal the picked file.
        assertArrayEquals(face.readBytes(), server.files[avatar.removePrefix(server.base())])
        // The stored avatar is compared only by its last path part, since the local value need not
        // carry the same base.
        assertTrue(PreferenceUtil.userInfo!!.avatar!!.endsWith(avatar.substringAfterLast('/')))

        // nickname: a blank one is refused before the server hears of it
        info.edit(R.id.nickNameLayout, SetNicknameActivity::class.java) {
            assertEquals("小明", text(R.id.nickNameET))
            // delButton clears the field, so save is tapped with a blank name.
            tap(R.id.delButton)
            tap(R.id.actionRight)
            assertTrue(ShadowToast.showedToast(app.getString(R.string.emptyNickName)))
            // The avatar change above made exactly one modifyUserInfo call. A count of 1 therefore
            // shows that the blank nickname never reached the server.
            assertEquals(1, server.calls.count { it == "user/modifyUserInfo" })
            findViewById<EditText>(R.id.nickNameET).setText("明明")
        }
        assertEquals("明明", server.store.userById("10001").nickname)
        assertEquals("明明", PreferenceUtil.userInfo?.nickname)
        assertEquals("明明", info.hint(R.id.nickNameLayout))

        // The editor is kept so its counter can be read after it has finished.
        val sign = info.edit(R.id.signLayout, SetSignActivity::class.java) { findViewById<EditText>(R.id.signET).setText("天天读绘本") }
        // With the five-character signature entered, the counter shows 20.
        assertEquals("20", sign.text(R.id.countText))
        assertEquals("天天读绘本", server.store.userById("10001").signature)
        assertEquals("天天读绘本", info.hint(R.id.signLayout))

        info.tap(R.id.genderLayout)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.female).performClick()
        // The gender row updates only after the server has answered, so its hint is the thing to
        // wait on. The female choice is stored on the server as 0.
        waitUntil { info.hint(R.id.genderLayout) == app.getString(R.string.female) }
        assertEquals(0, server.store.userById("10001").gender)

        // the QR card carries the user's QR code
        val card = open(QRCodeCardActivity::class.java, info.tapped(R.id.qrCodeLayout))
        assertEquals("明明", card.text(R.id.name))
        val qr = (card.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        // getPixels copies the bitmap row by row into ARGB ints, which is the form
        // RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // HybridBinarizer turns the luminance into black and white for ZXing's QRCodeReader.
        // decode throws if no QR code is found, so reaching the assertion already proves a
        // readable code.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        // The decoded text must be the scan link that carries this user's id.
        assertEquals("http://www.scan.example/user/10001", read.text)
    }

    /**
     * The city list has a header view, so its adapter is a HeaderViewListAdapter. The CityAdapter
     * and its data sit inside it, and the header shifts every list position by one.
     */
    private val AreaActivity.cities get() = ((findViewById<ListView>(R.id.listView).adapter as HeaderViewListAdapter).wrappedAdapter as CityAdapter).data!!

    /** Android's location: a GPS fix at Guangzhou. */
    private fun locate() {
        // GPS is enabled and a last known fix is set. The area screen therefore has a location
        // without waiting for an update, and GuangzhouGeocoder turns that fix into the address.
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.13; longitude = 113.26 })
    }

    @Test
    @Config(shadows = [GuangzhouGeocoder::class])
    fun areaIsPickedAtTheLocationFromTheCitiesInPinyinOrder() {
        // The permission is granted before the screen opens, so the area screen locates at once
        // and shows no settings dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locate()
        val info = fromTab("13800000001", R.id.avatarLayout, InformationActivity::class.java)
        info.edit(R.id.areaLayout, AreaActivity::class.java) {
            // Cities must already come in order of their letters. The list holds 350 entries and
            // starts at A.
            val letters = cities.map { it.letters }
            assertEquals(letters.sorted(), letters)
            assertTrue(cities.size == 350 && letters.first() == "A")
            waitUntil { text(R.id.tv_location_now) == "广东省 广州市" }
            // Tapping the current-location text picks it as the area. The editor then saves it and
            // finishes.
            tap(R.id.tv_location_now)
        }
        assertEquals("广东省 广州市", server.store.userById("10001").area)
        assertEquals("广东省 广州市", info.hint(R.id.areaLayout))
        assertEquals("广东省 广州市", PreferenceUtil.userInfo?.area)
    }

    @Test
    @Config(shadows = [GuangzhouGeocoder::class])
    fun withoutTheLocationPermissionAreaOffersSettingsThenLocatesAndSearches() {
        locate()
        val info = fromTab("13800000001", R.id.avatarLayout, InformationActivity::class.java)
        info.tap(R.id.areaLayout)
        // The area screen is built through a kept controller, so its lifecycle can be driven by
        // hand later to mimic leaving for the settings and coming back.
        val controller = Robolectric.buildActivity(AreaActivity::class.java, shadowOf(info).nextStartedActivityForResult.intent).setup()
        val area = controller.get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(area).nextStartedActivity.action)
        // While it has no permission the location text stays at the searching string.
        assertEquals(app.getString(R.string.GPSing), area.text(R.id.tv_location_now))

        // back from the settings with the permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stopping and restarting mimics coming back from the settings screen. The newly granted
        // permission then lets the screen locate.
        controller.pause().stop().restart().start().resume()
        waitUntil { area.text(R.id.tv_location_now) == "广东省 广州市" }
        // The search matches cities by the start of their pinyin, so this prefix leaves exactly
        // one city.
        area.findViewById<EditText>(R.id.edt_search).setText("guangy")
        assertEquals(listOf("广元市"), area.cities.map { it.city })
        // Position 1 is the first city, because the header view takes position 0.
        area.findViewById<ListView>(R.id.listView).performItemClick(null, 1, 1)
        waitUntil { area.isFinishing }
        assertEquals("四川省 广元市", server.store.userById("10001").area)
    }

    @Test
    fun pointsMallShowsCommoditiesTheirDetailTheRulesAndTheBills() {
        // a reward earned today goes on the balance and on the bills
        ServiceManager.pictureBookService.doneReadPictureBook(DoneReadPictureBookReq("student-token", 1002)).blockingFirst()
        val points = fromTab("13800000001", R.id.bbbLayout, PointsActivity::class.java)
        val grid = points.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { grid.adapter != null }
        assertEquals("125巴巴币", points.findViewById<View>(R.id.list).findViewById<TextView>(R.id.titleTV).text.toString())
        // The commodities come in the server's order. The grid has no header, so row 1 is the
        // second commodity.
        assertEquals(listOf("巴巴姆铅笔套装", "绘本书签", "巴巴姆书包", "英语点读笔"), grid.rows())

        grid.row(1).performClick()
        val detail = open(CommodityDetailActivity::class.java, shadowOf(points).nextStartedActivity)
        val pictures = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { pictures.adapter != null }
        pictures.layOut()
        assertEquals("绘本书签", detail.text(R.id.name))
        assertEquals("50", detail.text(R.id.babaCurrency))
        assertEquals("一套四枚，印有巴巴姆绘本里的角色。", detail.text(R.id.detail))
        // The picture list holds one header row followed by one row for each of the commodity's
        // two pictures.
        assertEquals(1 + 2, pictures.adapter!!.itemCount)  // the headers, the two pictures
        assertTrue(server.files.containsKey("commodity/2.png") && server.files.containsKey("commodity/2-2.png"))

        val rules = open(RulesActivity::class.java, detail.tapped(R.id.actionRight))
        // The terms are fetched through the same service call the rules screen makes, so the
        // WebView's loaded data can be compared with them exactly.
        val terms = ServiceManager.systemService.getServiceTerms().blockingFirst().data.toString()
        waitUntil { shadowOf(rules.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data == terms }

        val bills = open(BillsActivity::class.java, points.tapped(R.id.list))
        waitUntil { bills.text(R.id.userBabaCurrency) == "125" }
        val list = bills.findViewById<ListView>(R.id.listView)
        // getView builds the first row straight from the adapter, so no list layout is needed to
        // read it.
        val first = list.adapter.getView(0, null, list)
        assertEquals(listOf("阅读绘本奖励", "+5"), listOf(R.id.billType, R.id.babaCurrency).map { first.findViewById<TextView>(it).text.toString() })
        // The four bills include the reward made above.
        assertEquals(4, list.adapter.count)

        // a user with no bills: the no-data view
        val none = open(BillsActivity::class.java, fromTab("13800000004", R.id.bbbLayout, PointsActivity::class.java).tapped(R.id.list))
        waitUntil { none.visible(R.id.noMessage) }
        assertFalse(none.visible(R.id.listView))
    }

    /** A request of the screen failed at the network: its loading dialog is gone and a toast tells of it. */
    private fun BaseActivity.failed() {
        // The screen's loading dialog must close even though the request failed. The toast must
        // carry the server's error text.
        waitUntil { !interlude.isShowing }
        assertEquals(serverDown, ShadowToast.getTextOfLatestToast())
        // The toast record is reset so the next check sees only toasts shown after this point.
        ShadowToast.reset()
    }

    @Test
    fun pointsMallCommodityAndBillsTellAFailedRequest() {
        // Only the detail and bills routes fail, so the commodity grid still loads and can be
        // tapped.
        server.down += listOf("mall/getCommodityDetail", "mall/getBills")
        val points = fromTab("13800000001", R.id.bbbLayout, PointsActivity::class.java)
        val grid = points.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { grid.adapter != null }
        grid.row(1).performClick()
        open(CommodityDetailActivity::class.java, shadowOf(points).nextStartedActivity).failed()
        open(BillsActivity::class.java, points.tapped(R.id.list)).failed()

        // With the list route down as well, a fresh points screen fails on its first load.
        server.down += "mall/getCommodities"
        fromTab("13800000001", R.id.bbbLayout, PointsActivity::class.java).failed()
    }

    @Test
    fun rulesThatFailToLoadCloseTheDialogAndSaySo() {
        server.down += "system/serviceTerms"
        // The rules screen is built with no intent and loads the terms by itself.
        Robolectric.buildActivity(RulesActivity::class.java).setup().get().failed()
    }

    @Test
    fun homeworkListsTheUndoneAndTheDoneBooks() {
        val homework = fromTab("13800000001", R.id.homeworkLayout, HomeworkActivity::class.java)
        val list = homework.findViewById<RecyclerView>(R.id.recyclerView)
        // The undone tab groups its book under a today header.
        waitUntil { list.rows() == listOf("今天", "我的小猫 My Cat") }
        homework.bottomTab(1)
        // The done tab shows yesterday's finished book under its date.
        waitUntil { list.rows() == listOf(yesterday, "苹果树 Apple Tree") }
        list.row(1).performClick()
        val done = shadowOf(homework).nextStartedActivity
        assertEquals(WorkDoneDetailActivity::class.java.name, done.component!!.className)
        // The done work opens its detail screen with the work's id in the intent.
        assertEquals(551, done.getIntExtra("key_comid", 0))

        homework.bottomTab(0)
        waitUntil { list.rows() == listOf("今天", "我的小猫 My Cat") }
        list.row(1).performClick()
        val book = shadowOf(homework).nextStartedActivity
        assertEquals(PictureBookDetailActivity::class.java.name, book.component!!.className)
        // The undone book opens the picture book screen with the book id, the class id and index
        // 0.
        assertEquals(listOf(1002, 301, 0), listOf("key_picture_book_id", "key_cid", "key_book_index").map { book.getIntExtra(it, -1) })

        // no class, no homework: the no-data answer
        val none = fromTab("13800000005", R.id.homeworkLayout, HomeworkActivity::class.java)
        waitUntil { none.visible(R.id.noMessage) }
        assertEquals(app.getString(R.string.noUndoneHomework), none.text(R.id.noMessage))
    }

    @Test
    fun homeworkTellsAFailedLoadAndDropsTheOtherTabsRows() {
        val homework = fromTab("13800000001", R.id.homeworkLayout, HomeworkActivity::class.java)
        val list = homework.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf("今天", "我的小猫 My Cat") }
        server.down += "homework/getMyHomeworkList"
        // Switching tabs reloads from the server. Because that load fails, the done tab must show
        // no rows rather than keep the undone tab's rows.
        homework.bottomTab(1)
        homework.failed()
        assertEquals(emptyList<String>(), list.rows())
    }

    @Test
    fun myWorksOpenAndAreDeleted() {
        val show = fromTab("13800000001", R.id.showLayout, ShowActivity::class.java)
        val list = show.findViewById<RecyclerView>(R.id.recyclerView)
        // The works list groups the user's one work under yesterday's date.
        waitUntil { list.rows() == listOf(yesterday, "苹果树 Apple Tree") }
        list.row(1).performClick()
        assertEquals(601, open(ProductDetailActivity::class.java, shadowOf(show).nextStartedActivity).intent.getIntExtra("key_pid", 0))

        // A long click shows a popup whose content view is itself the delete action, so clicking
        // that view deletes.
        list.row(1).performLongClick()
        shadowOf(app).latestPopupWindow.contentView.performClick()
        waitUntil { ShadowToast.showedToast(app.getString(R.string.delSuccess)) }
        // Deleting the only work empties the list, and the no-data view appears.
        waitUntil { show.visible(R.id.noMessage) }
        assertEquals(7, ServiceManager.productService.getMyProducts("student-token").blockingFirst().returnValue)
    }

    @Test
    fun myWorksTellAFailedDeleteAndAFailedLoad() {
        val show = fromTab("13800000001", R.id.showLayout, ShowActivity::class.java)
        val list = show.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf(yesterday, "苹果树 Apple Tree") }
        server.down += "product/deleteProduct"
        // The delete fails. The screen must still close its dialog and toast the error.
        list.row(1).performLongClick()
        shadowOf(app).latestPopupWindow.contentView.performClick()
        show.failed()

        server.down += "product/getMyProducts"
        // With the list route down as well, a freshly opened works screen fails on its first load.
        fromTab("13800000001", R.id.showLayout, ShowActivity::class.java).failed()
    }

    @Test
    fun favouritesListTheBooksAndTheWorks() {
        // The book and the work are favourited through the services before the screen opens, so
        // both lists show them under today's date.
        ServiceManager.pictureBookService.favoritePictureBook(FavoritePictureBookReq("student-token", 1003, 301)).blockingFirst()
        ServiceManager.productService.favoriteProduct(LikeProductReq("student-token", 601)).blockingFirst()
        val collect = fromTab("13800000001", R.id.collectLayout, CollectActivity::class.java)
        val list = collect.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf(today, "动物园 At the Zoo") }
        list.row(1).performClick()
        val book = shadowOf(collect).nextStartedActivity
        assertEquals(listOf(1003, 301, 0), listOf("key_picture_book_id", "key_cid", "key_book_index").map { book.getIntExtra(it, -1) })

        collect.bottomTab(1)
        waitUntil { list.rows() == listOf(today, "苹果树 Apple Tree") }
        // A favourite work row also shows the nickname of the work's author.
        assertEquals("小明", list.row(1).findViewById<TextView>(R.id.nickname).text.toString())
        list.row(1).performClick()
        assertEquals(601, shadowOf(collect).nextStartedActivity.getIntExtra("key_pid", 0))

        // a teacher with no favourites: the no-data answer
        val none = fromTab("13800000002", R.id.collectLayout, CollectActivity::class.java)
        waitUntil { none.visible(R.id.noMessage) }
        assertEquals(app.getString(R.string.noPictureBook), none.text(R.id.noMessage))
    }

    @Test
    fun favouritesTellAFailedLoadAndShowNoRowsOfTheOtherTab() {
        ServiceManager.pictureBookService.favoritePictureBook(FavoritePictureBookReq("student-token", 1003, 301)).blockingFirst()
        val collect = fromTab("13800000001", R.id.collectLayout, CollectActivity::class.java)
        val list = collect.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf(today, "动物园 At the Zoo") }
        // Both list routes fail from here on. The works tab then shows nothing, and the books tab
        // keeps the rows it loaded earlier.
        server.down += listOf("product/getFavoriteProductList", "pictureBook/getFavoritePictureBookList")
        collect.bottomTab(1)
        collect.failed()
        assertEquals(emptyList<String>(), list.rows())
        collect.bottomTab(0)
        collect.failed()
        assertEquals(listOf(today, "动物园 At the Zoo"), list.rows())
    }

    @Test
    fun historyListsTheBooksWorksAndSongs() {
        // Opening a work's detail and playing a song are recorded as history for today. The book
        // history comes from the data seeded the day before.
        ServiceManager.productService.getProductDetail("student-token", 601).blockingFirst()
        ServiceManager.moErDuoService.playMusic(MusicIDRequest("student-token", 101)).blockingFirst()
        val history = fromTab("13800000001", R.id.historyLayout, HistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf(yesterday, "苹果树 Apple Tree") }
        list.row(1).performClick()
        assertEquals(1001, shadowOf(history).nextStartedActivity.getIntExtra("key_picture_book_id", 0))
        history.bottomTab(1)
        waitUntil { list.rows() == listOf(today, "苹果树 Apple Tree") }
        history.bottomTab(2)
        waitUntil { list.rows() == listOf(today, "两只老虎") }
        list.row(1).performClick()
        // A song row opens the media player screen.
        assertEquals(MediaPlayActivity::class.java.name, shadowOf(history).nextStartedActivity.component!!.className)

        // a user who has read nothing: the no-data answer
        val none = fromTab("13800000004", R.id.historyLayout, HistoryActivity::class.java)
        waitUntil { none.visible(R.id.noMessage) }
        assertEquals(app.getString(R.string.noHistoryPictureBook), none.text(R.id.noMessage))
    }

    @Test
    fun historyTellsAFailedLoadOnEveryTab() {
        val history = fromTab("13800000001", R.id.historyLayout, HistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.rows() == listOf(yesterday, "苹果树 Apple Tree") }
        server.down += listOf("product/getHistoryProducts", "moErDuo/getHistoryMusicList", "pictureBook/getHistoryPictureBooks")
        // each tab keeps to its own rows: none yet for the songs and the works
        for ((tab, rows) in listOf(2 to emptyList(), 0 to listOf(yesterday, "苹果树 Apple Tree"), 1 to emptyList<String>())) {
            history.bottomTab(tab)
            history.failed()
            assertEquals(rows, list.rows())
        }
    }

    @Test
    fun newWordsPlayAndAreDeleted() {
        // Both words are marked through the service before the screen opens. The list order is not
        // fixed, so rows are compared as a set and found by name.
        for (word in listOf(3101, 3115)) ServiceManager.userService.markNewWord(MarkNewWordReq("student-token", word)).blockingFirst()
        val words = fromTab("13800000001", R.id.newWordsLayout, NewWordsActivity::class.java)
        val list = words.findViewById<RecyclerView>(R.id.rvMyNewWords)
        waitUntil { list.rows().toSet() == setOf("apple", "dance") }
        fun word(name: String) = list.row(list.rows().indexOf(name))

        val sound = server.fileUrl("pictureBook/audio/3101.wav")
        // Robolectric's media player prepares only data sources it has media info for. This
        // registers the audio url with a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        word("apple").findViewById<View>(R.id.ivPlay).performClick()
        idle()
        // A stop-audio broadcast is sent before the word plays.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.im.babamu.action.stopaudio" })
        // The player is read from the screen's private field by reflection, since no view exposes
        // whether it is playing.
        val player = NewWordsActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(words) as MediaPlayer
        assertTrue(player.isPlaying)
        // This word has a video, so its play button opens the video screen with the video's url
        // instead of playing a sound.
        word("dance").findViewById<View>(R.id.ivPlay).performClick()
        val video = shadowOf(words).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, video.component!!.className)
        assertEquals(server.fileUrl("pictureBook/video/3115.avi"), video.getStringExtra("videoUrl"))

        word("dance").findViewById<View>(R.id.new_word_layout).performLongClick()
        shadowOf(app).latestPopupWindow.contentView.performClick()
        // After deleting one word, only the other is left, and deleting that one too empties the
        // list.
        waitUntil { list.rows() == listOf("apple") }
        word("apple").findViewById<View>(R.id.new_word_layout).performLongClick()
        shadowOf(app).latestPopupWindow.contentView.performClick()
        waitUntil { words.visible(R.id.noMessage) }
        assertEquals(7, ServiceManager.userService.getMyNewWords("student-token").blockingFirst().returnValue)
    }

    @Test
    fun aNewWordsSoundIsPreparedWithoutHoldingTheScreenAndPlaysAgainAfterAFailure() {
        ServiceManager.userService.markNewWord(MarkNewWordReq("student-token", 3101)).blockingFirst()
        val words = fromTab("13800000001", R.id.newWordsLayout, NewWordsActivity::class.java)
        val list = words.findViewById<RecyclerView>(R.id.rvMyNewWords)
        waitUntil { list.rows() == listOf("apple") }
        // This time preparing the sound takes 500 ms of the shadow clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.fileUrl("pictureBook/audio/3101.wav")), ShadowMediaPlayer.MediaInfo(1000, 500))
        // A lambda reads the field again on every call, because the screen may put a new player in
        // it after a failure.
        val player = { NewWordsActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(words) as MediaPlayer? }
        fun play() {
            val tapped = SystemClock.uptimeMillis()
            list.row(0).findViewById<View>(R.id.ivPlay).performClick()
            // A synchronous prepare would advance the clock by the 500 ms delay within the click.
            // An unchanged uptime shows the sound is prepared asynchronously, off the tap.
            assertEquals(tapped, SystemClock.uptimeMillis())  // the tap does not wait for the sound
            // Advancing the looper by the 500 ms delay lets the prepared callback run and the
            // sound start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertTrue(player()!!.isPlaying)
        }
        play()

        // the host fails to prepare the next sound (an unreachable url): a later tap still plays
        list.row(0).findViewById<View>(R.id.ivPlay).performClick()
        // The error listener is fired on the current player while the second sound prepares. The
        // next play must then work again.
        shadowOf(player()!!).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        play()
    }

    @Test
    fun settingsShowTheHotlineCheckForAnUpdateAndTellTheVersion() {
        val setting = settings("13800000001")
        // The hotline shows once the server has answered. Tapping it starts a dial intent carrying
        // that number.
        waitUntil { setting.findViewById<View>(R.id.hotLineLayout).findViewById<TextView>(R.id.contentTV).text.toString() == "400-000-0000" }
        assertEquals(Uri.parse("tel:400-000-0000"), setting.tapped(R.id.hotLineLayout).data)

        setting.tap(R.id.updateVersionLayout)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The update dialog names the newer version the server reports. Its positive button opens
        // the download page.
        assertTrue(shadowOf(dialog).message.contains("1.1.0"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("http://www.app-download.example/shareDown.html"), shadowOf(setting).nextStartedActivity.data)

        // The about screen shows the app's own version name.
        assertEquals("巴巴姆 v1.0", open(AboutActivity::class.java, setting.tapped(R.id.AboutLayout)).text(R.id.versionName))
    }

    @Test
    fun passwordChangesOnlyWithTheRightOldOne() {
        val modify = open(ModifyPWDActivity::class.java, settings("13800000001").tapped(R.id.modifyPWDLayout))
        // Fills the old password, the new one and the repeat, then taps save.
        fun change(old: String, new: String, again: String) {
            for ((field, text) in listOf(R.id.OldPwd to old, R.id.NewPwd to new, R.id.NewPwd_again to again))
                modify.findViewById<EditText>(field).setText(text)
            modify.tap(R.id.actionRight)
        }
        // Mismatched repeats and a too-short new password are both refused on the screen. No
        // modifyPassword call is made for either.
        change("abc123", "newpass1", "newpass2")
        assertTrue(ShadowToast.showedToast("两次输入密码不一致，请重新输入"))
        change("abc123", "new", "new")
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pwd_warning)))
        assertFalse(server.calls.contains("user/modifyPassword"))
        // A wrong old password does reach the server. Its refusal is shown as a toast.
        change("wrong1", "newpass1", "newpass1")
        waitUntil { ShadowToast.showedToast("原密码错误") }
        change("abc123", "newpass1", "newpass1")
        waitUntil { modify.isFinishing }
        // The server keeps the new password as its lowercase MD5 hex, so saving sends it hashed.
        assertEquals("newpass1".md5LowerCase(), server.store.passwords["10001"])
    }

    @Test
    fun aPasswordChangeThatFailsClosesTheDialogAndSaysSo() {
        val modify = open(ModifyPWDActivity::class.java, settings("13800000001").tapped(R.id.modifyPWDLayout))
        server.down += "user/modifyPassword"
        for ((field, text) in listOf(R.id.OldPwd to "abc123", R.id.NewPwd to "newpass1", R.id.NewPwd_again to "newpass1"))
            modify.findViewById<EditText>(field).setText(text)
        modify.tap(R.id.actionRight)
        modify.failed()
        // After the failure the screen stays open so the user can try again.
        assertFalse(modify.isFinishing)
    }

    @Test
    fun privacySwitchAndTheBlackList() {
        val privacy = open(PrivacyActivity::class.java, settings("13800000001").tapped(R.id.privacyLayout))
        val switch = privacy.findViewById<CompoundButton>(R.id.switch_verify)
        // The switch starts on, matching the user's needVerify of 1. Turning it off stores 0 on
        // the server and in PreferenceUtil.
        assertTrue(switch.isChecked)
        switch.performClick()
        waitUntil { ShadowToast.showedToast("设置成功") }
        assertEquals(0, server.store.userById("10001").needVerify)
        assertEquals(0, PreferenceUtil.userInfo?.needVerify)

        ServiceManager.friendService.addBlackUser(BlackReq("10003", "student-token")).blockingFirst()
        // The black list is built through a kept controller so it can be resumed after the
        // server's list changes.
        val controller = Robolectric.buildActivity(BlackListActivity::class.java, privacy.tapped(R.id.blackList)).setup()
        val black = controller.get()
        val list = black.findViewById<ListView>(R.id.listView)
        waitUntil { list.adapter.count == 1 }
        assertEquals("红红", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.name).text.toString())
        // Clicking the one row opens that user's profile with their id.
        list.performItemClick(null, 0, 0)
        assertEquals("10003", open(ContactsProfileActivity::class.java, shadowOf(black).nextStartedActivity).intent.getStringExtra("UserID"))

        ServiceManager.friendService.removeBlackUser(BlackReq("10003", "student-token")).blockingFirst()
        // Resuming reloads the list. With the user removed it is empty, and the name index is
        // hidden.
        controller.pause().resume()
        waitUntil { list.adapter.count == 0 }
        assertFalse(black.visible(R.id.nameIndex))
    }

    @Test
    fun aPrivacySwitchOrBlackListThatFailsClosesTheDialogAndKeepsTheServersSetting() {
        val privacy = open(PrivacyActivity::class.java, settings("13800000001").tapped(R.id.privacyLayout))
        val switch = privacy.findViewById<CompoundButton>(R.id.switch_verify)
        // Both the switch route and the black list route fail.
        server.down += listOf("friend/setNeedVerifyWhenAddMe", "friend/getBlackUserList")
        switch.performClick()
        waitUntil { !privacy.interlude.isShowing }
        // The switch is set back to on after the failure, so it keeps matching the server.
        assertTrue(switch.isChecked)
        assertEquals(serverDown, ShadowToast.getTextOfLatestToast())
        val black = open(BlackListActivity::class.java, privacy.tapped(R.id.blackList))
        waitUntil { !black.interlude.isShowing }
        // One error toast from the switch and one from the black list make two.
        assertEquals(2, ShadowToast.shownToastCount())

        // logged in elsewhere: the server refuses the change
        server.store.userById("10001").token = "elsewhere"
        server.down.clear()
        switch.performClick()
        waitUntil { !privacy.interlude.isShowing }
        assertTrue(switch.isChecked)
        // The server refuses the change made with a stale token. The switch is set back, and the
        // stored value stays 1.
        assertEquals(1, server.store.userById("10001").needVerify)
    }

    @Test
    fun feedbackUploadsItsPicturesThenIsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val feedback = open(FeedBackActivity::class.java, settings("13800000001").tapped(R.id.feedbackLayout))
        // sent is taken before anything is submitted. It is read only after submitting, so the
        // test sees the feedback that arrives in between.
        val sent = SocialRoutes.of(server).feedback
        // Empty feedback is refused on the screen, and nothing is sent to the server.
        feedback.tap(R.id.actionRight)
        assertTrue(ShadowToast.showedToast("意见不能为空"))
        assertFalse(server.calls.contains("system/feedback"))

        feedback.findViewById<EditText>(R.id.feedback).setText("希望多一些绘本")
        // Row 0 of the picture grid is the add button.
        feedback.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.add_img).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.gallery).performClick()
        val pictures = listOf(picture("a.png", "commodity/1.png"), picture("b.png", "commodity/3.png"))
        feedback.pick(*pictures.toTypedArray())
        // The two picked pictures plus the add button make three items.
        assertEquals(3, feedback.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        feedback.tap(R.id.actionRight)
        waitUntil { feedback.isFinishing }
        assertEquals("希望多一些绘本", sent.single().content)
        // Each sent picture key, with server.base() removed, must hold the bytes of the matching
        // picked file, in the same order.
        assertEquals(pictures.map { it.readBytes().toList() }, sent.single().pictures.map { server.files[it.removePrefix(server.base())]!!.toList() })
    }

    @Test
    fun feedbackThatFailsClosesTheDialogAndSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val feedback = open(FeedBackActivity::class.java, settings("13800000001").tapped(R.id.feedbackLayout))
        fun submit(text: String) {
            feedback.findViewById<EditText>(R.id.feedback).setText(text)
            feedback.tap(R.id.actionRight)
            waitUntil { !feedback.interlude.isShowing }
        }
        // only spaces: the server refuses them
        submit("   ")
        assertTrue(ShadowToast.showedToast("意见不能为空"))
        server.down += "system/feedback"
        submit("希望多一些绘本")
        assertEquals(serverDown, ShadowToast.getTextOfLatestToast())
        // When the send fails the screen stays open.
        assertFalse(feedback.isFinishing)

        // a picture that fails to upload is named, and the feedback goes without it
        server.down.clear()
        // Only the upload target is down, so the picture upload fails while the feedback route
        // works.
        server.down += "babamu"
        feedback.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.add_img).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.gallery).performClick()
        feedback.pick(picture("a.png", "commodity/1.png"))
        submit("希望多一些绘本")
        // The failed picture is named by its place in the list, and the feedback is still sent
        // without it.
        assertTrue(ShadowToast.showedToast("第1张图片上传失败"))
        assertTrue(feedback.isFinishing)
        // Only one feedback reached the server, and it has no pictures.
        assertEquals(emptyList<String>(), SocialRoutes.of(server).feedback.single().pictures)
    }
}
