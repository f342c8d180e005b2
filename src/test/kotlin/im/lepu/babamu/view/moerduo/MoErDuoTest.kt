/*
 * Robolectric tests that drive the MoErDuo song lists and the MediaPlayActivity player as a user
 * would, against the test server's lists, files and accounts. They check the screens, the app's
 * SQLite tables (MUSIC, CurrentPlay, DownloadedMusic) and what the server then reports.
 * freshInstall clears the static state a test leaves behind, puts the device on Wi-Fi and gives
 * every WAV on the server a play length, so it must run before any screen opens. Screens open
 * through open or player, which record their controllers in screens. closeScreens tears down
 * whatever is still open after each test, and close takes one down early.
 */
package im.lepu.babamu.view.moerduo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.bean.MusicIDRequest
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.database
import im.lepu.babamu.util.getMoErDuoDir
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.discover.ContactsActivity
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.TimerTask
import me.wcy.lrcview.LrcView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class MoErDuoTest : AppTest() {

    /**
     * A getter, not a stored value, so every use reads the Application of the test that is
     * running, which changes from test to test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller opened by open or player, so closeScreens can destroy the screens a test
     * leaves open; close removes its own so none is destroyed twice.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun freshInstall() {
        // MoErDuo's preferences would keep the test before's Application
        MoErDuoPreference::class.java.getDeclaredField("moErDuoPreference").apply { isAccessible = true }.set(null, null)
        // The flag is static, and confirming the mobile-data dialog sets it to false; setting it
        // back makes each test ask again on mobile data.
        MainActivity.needPrompt4G = true
        // the host's player refuses a call in a wrong state, as a device's does
        val player = AudioService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer
        shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        // Wi-Fi by default, so the player plays without asking; single tests switch to mobile data
        // or to no network.
        network(ConnectivityManager.TYPE_WIFI)
        // bindService creates and binds the real AudioService
        System.setProperty("robolectric.bindRealServices", "true")
        // the host's decoder: each song of the server lasts as long as its WAV
        server.files.filterKeys { it.endsWith(".wav") }.forEach { (path, wav) -> decodes(server.fileUrl(path), wav) }
    }

    @After
    fun closeScreens() {
        // runCatching lets every controller be torn down even if one of them fails in pause, stop
        // or destroy.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // A JVM-wide property, so it is cleared to keep later tests from binding real services
        // too.
        System.clearProperty("robolectric.bindRealServices")
    }

    /**
     * Registers how the shadow player decodes source: a length in ms, and 0 as the preparation
     * delay. The length is the data after the 44-byte canonical WAV header, times 1000, over the
     * little-endian int at offset 24, which is the header's sample rate. For example, a 96
     * 044-byte file with 8000 there gives 96 000 * 1000 / 8000 = 12 000 ms. This matches the real
     * play time only where each sample frame is one byte.
     */
    private fun decodes(source: String, wav: ByteArray) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
            ShadowMediaPlayer.MediaInfo((wav.size - 44) * 1000 / ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24), 0))

    /**
     * Makes a connected network of the given type the one that ConnectivityManager reports as
     * active.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /**
     * Runs the tasks already due on the main looper without moving its clock; idleFor is used
     * where time has to pass.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup takes the screen through create, start, postCreate, resume and visible; the controller
     * is kept for teardown.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).also { screens += it }.setup().get()

    /** The user leaves the screen (back). */
    private fun Activity.close() {
        // first throws if this screen was not opened through open or player. Removing the
        // controller keeps closeScreens from destroying the screen again, and idle runs what the
        // teardown posted.
        screens.first { it.get() === this }.also { screens -= it }.pause().stop().destroy()
        idle()
    }

    /**
     * With a parent, id is looked up only under that view. R.id.itemCount sits under both the
     * favourites entry and the downloads entry, and from the whole window findViewById would
     * return whichever it meets first.
     */
    private fun Activity.text(id: Int, parent: Int = View.NO_ID) =
            (if (parent == View.NO_ID) window.decorView else findViewById<View>(parent)).findViewById<TextView>(id).text.toString()

    /**
     * The resource id the drawable was made from, so icons compare against R.drawable ids.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun RecyclerView.rows(): List<View> {
        // Nothing is laid out under Robolectric until asked. Measuring and laying out in a 1000 by
        // 2000 box makes the RecyclerView bind the rows that fit, and only those rows are
        // returned.
        measure(0, 0)
        layout(0, 0, 1000, 2000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun MoErDuoActivity.tapList(name: String): Intent {
        val lists = findViewById<RecyclerView>(R.id.playListRV)
        // The lists come from the server; first throws if none of the bound rows has this title.
        waitUntil { lists.adapter!!.itemCount > 0 }
        lists.rows().first { it.findViewById<TextView>(R.id.itemTitle).text == name }.performClick()
        return started()
    }

    /** Opens the player by the intent the app made, the way a device does it. */
    private fun player(intent: Intent): MediaPlayActivity {
        // Fails here if the app started another screen instead of the player.
        assertEquals(MediaPlayActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(MediaPlayActivity::class.java, intent).also { screens += it }
        // on a device the service binds well after the screen and its lyric page subscribed to the
        // bus (they do on an io thread)
        screen.create().start()
        // This waits in real time, not on the looper's clock: the subscriptions run on an io
        // thread, which idling the main looper would not wait for.
        Thread.sleep(300)
        return screen.postCreate(null).resume().visible().get()
    }

    private fun MediaPlayActivity.waitPlaying(song: String) =
            waitUntil { text(R.id.nameTV) == song && icon(R.id.playButton) == R.drawable.med_stop_icon && audioServiceBinder.isPlaying }

    private fun MediaPlayActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Runs what the click posted, such as a sheet's fragment commit, before the caller looks.
        idle()
    }

    private fun MediaPlayActivity.sheet(button: Int, tag: String): View {
        tap(button)
        // The sheet is found by its fragment tag once tap has idled the commit; view!! fails if
        // the sheet was never shown.
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!
    }

    /**
     * this$0 is the field in which an inner class keeps its outer instance. Reading it gives the
     * AudioService the binder belongs to, and this works only while the binder is such an inner
     * class.
     */
    private fun MediaPlayActivity.service() = audioServiceBinder.javaClass.getDeclaredField("this\$0")
            .apply { isAccessible = true }.get(audioServiceBinder) as AudioService

    /**
     * Every start of DownloadMusicIntentService so far. The count grows with each download the
     * player asks for and stays put when it asks for none.
     */
    private fun downloads() = shadowOf(app).allStartedServices.filter { it.component!!.className == DownloadMusicIntentService::class.java.name }

    /** Runs the download the player asked for, as the host runs an IntentService. */
    private fun runDownload() = Robolectric.buildIntentService(DownloadMusicIntentService::class.java, downloads().single()).create().handleIntent()

    /**
     * There is no ORDER BY, so rows come in SQLite's table order. generateSequence stops at the
     * first null, which comes after the last row, and use closes the cursor.
     */
    private fun ids(table: String) = app.database.readableDatabase.rawQuery("SELECT musicId FROM $table", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
    }

    private val token get() = server.store.userById("10001").token

    /** The songs of the server's 我喜欢的 list of the user signed in. */
    private fun favourites() = ServiceManager.moErDuoService.getMusicInPlayList(token, 10).blockingFirst().data!!.map { it.musicId }

    @Test
    fun playListsAndFavouritesOpenThePlayerWithTheirSongs() {
        signIn("13800000001")
        val home = open(MoErDuoActivity::class.java)
        val lists = home.findViewById<RecyclerView>(R.id.playListRV)
        waitUntil { lists.adapter!!.itemCount == 3 }
        assertEquals(listOf("经典儿歌", "英文童谣", "睡前摇篮曲"), lists.rows().map { it.findViewById<TextView>(R.id.itemTitle).text })
        assertEquals("1", home.text(R.id.itemCount, R.id.favouriteButton))
        assertEquals("0", home.text(R.id.itemCount, R.id.downloadItemLayout))

        // Only the intent is checked here and no player is opened for it, yet MUSIC already holds
        // the tapped list's songs.
        val list = home.tapList("英文童谣")
        assertEquals(12, list.getIntExtra("PlayListID", 0))
        assertEquals("英文童谣", list.getStringExtra("PlayListName"))
        assertEquals(listOf(104, 105, 106, 107), ids("MUSIC"))

        home.findViewById<View>(R.id.favouriteButton).performClick()
        val favourites = home.started()
        assertEquals("我喜欢的", favourites.getStringExtra("PlayListName"))
        // Opening the favourites replaces the list's songs in MUSIC with the favourites.
        assertEquals(listOf(104), ids("MUSIC"))
        player(favourites).waitPlaying("Twinkle Twinkle Little Star")
    }

    @Test
    fun anEmptyFavouritesListOpensNoPlayer() {
        signIn("13800000003")
        val home = open(MoErDuoActivity::class.java)
        home.tapList("经典儿歌")
        waitUntil { home.text(R.id.itemCount, R.id.favouriteButton) == "0" }
        home.findViewById<View>(R.id.favouriteButton).performClick()
        // Counting server calls shows that the click's favourites query was sent; idle then lets
        // its answer reach the screen before the test checks that nothing started.
        waitUntil { server.calls.count { it == "moErDuo/getMusicInPlayList" } == 2 }
        idle()
        assertNull(shadowOf(home).nextStartedActivity)
        // The empty list leaves MUSIC holding the last list tapped.
        assertEquals(listOf(101, 102, 103), ids("MUSIC"))
    }

    @Test
    fun thePlayerPlaysPausesSeeksAndStepsThroughTheListAndTellsTheServerAndTheHomeTab() {
        signIn("13800000001")
        // MainActivity stays open so that its home-tab icon can show the player's state.
        val main = open(MainActivity::class.java)
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        assertEquals("经典儿歌", player.text(R.id.actionTitle))
        // Twelve seconds, the length decodes gave this song's WAV.
        assertEquals("00:12", player.text(R.id.totalTimeTV))
        // CurrentPlay holds a single row, the song now playing, which each step replaces.
        assertEquals(listOf(101), ids("CurrentPlay"))
        // The animation runs while a song plays; the plain music icon comes back on pause.
        assertTrue((main.findViewById<ImageView>(R.id.actionRight).drawable as AnimationDrawable).isRunning)

        player.tap(R.id.nextButton)
        player.waitPlaying("小星星")
        assertEquals(listOf(102), ids("CurrentPlay"))
        player.tap(R.id.preButton)
        player.waitPlaying("两只老虎")

        // the host's clock moves on; the service tells the position every 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // 3000 ms of looper time, at one report per 500 ms, brings the shown position to 00:03.
        waitUntil { player.text(R.id.currentTimeTV) == "00:03" }
        player.tap(R.id.playButton)
        waitUntil { player.icon(R.id.playButton) == R.drawable.med_play_icon }
        assertFalse(player.audioServiceBinder.isPlaying)
        assertEquals(R.drawable.music_icon, main.icon(R.id.actionRight))

        val bar = player.findViewById<SeekBar>(R.id.progressBar)
        // Setting progress alone seeks nothing. The player acts when the touch ends, and the seek
        // also plays the paused song again.
        bar.progress = 8500
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        player.waitPlaying("两只老虎")
        // The bar counts in milliseconds: progress 8500 is 8.5 s, checked to within 100 ms.
        assertEquals(8500.0, player.audioServiceBinder.getCurrentPosition().toDouble(), 100.0)

        val heard = ServiceManager.moErDuoService.getHistoryMusicList(token).blockingFirst().data!!
        // There is one history entry, holding each song once in the order first heard; going back
        // to 两只老虎 added no second 101.
        assertEquals(listOf(101, 102), heard.single().historyRecordList.map { it.musicId })
    }

    @Test
    fun theReopenedPlayerGoesOnWithTheSongThatPlays() {
        signIn("13800000001")
        val home = open(MoErDuoActivity::class.java)
        val first = player(home.tapList("经典儿歌"))
        first.waitPlaying("两只老虎")
        first.tap(R.id.nextButton)
        first.tap(R.id.nextButton)
        first.waitPlaying("生日快乐")
        // Taken while this screen is bound, because the focus change must go to the very service
        // that asked for focus, and close unbinds this screen.
        val focusHolder = first.service()
        first.close()

        // actionRight on the home screen reopens the player on whatever song plays.
        home.findViewById<View>(R.id.actionRight).performClick()
        val again = player(home.started())
        again.waitPlaying("生日快乐")
        again.tap(R.id.favouriteButton)
        waitUntil { again.icon(R.id.favouriteButton) == R.drawable.ysc_collect_icon }
        // The server now lists 103 after the 104 this account already had.
        assertEquals(listOf(103, 104), favourites())

        // a call takes the audio focus for good: the host tells the service that asked for it
        focusHolder.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitUntil { again.icon(R.id.playButton) == R.drawable.med_play_icon }
        again.tap(R.id.playButton)
        again.waitPlaying("生日快乐")
        // The queue survived the reopen: going back from 生日快乐 gives 小星星.
        again.tap(R.id.preButton)
        again.waitPlaying("小星星")
    }

    @Test
    fun theSleepTimerPausesThePlayerAfterTheChosenMinutes() {
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        player.sheet(R.id.timerButton, "TimerSheet").findViewById<View>(R.id.timer30).performClick()
        idle()
        assertEquals("定时30分钟", player.text(R.id.timerText))
        val timer = AudioService::class.java.getDeclaredField("timerTask").apply { isAccessible = true }
        val task = timer.get(player.service()) as TimerTask
        // The task fires 30 * 60 000 = 1 800 000 ms from now, give or take 5 s.
        assertEquals(30 * 60_000.0, (task.scheduledExecutionTime() - System.currentTimeMillis()).toDouble(), 5000.0)

        // the host's timer runs out
        task.run()
        waitUntil { player.text(R.id.timerText) == "定时" && player.icon(R.id.playButton) == R.drawable.med_play_icon }
        assertFalse(player.audioServiceBinder.isPlaying)
        // ▶ plays the song on
        player.tap(R.id.playButton)
        player.waitPlaying("两只老虎")

        player.sheet(R.id.timerButton, "TimerSheet").findViewById<View>(R.id.timer10).performClick()
        idle()
        assertEquals("定时10分钟", player.text(R.id.timerText))
        player.sheet(R.id.timerButton, "TimerSheet").findViewById<View>(R.id.timerNo).performClick()
        idle()
        assertEquals("定时", player.text(R.id.timerText))
        // cancel returns false when the task was already cancelled. So choosing no timer cancelled
        // it, though the field still holds it.
        assertFalse((timer.get(player.service()) as TimerTask).cancel())
    }

    @Test
    fun theQueueSheetPicksASongAndLoopsTheList() {
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        var sheet = player.sheet(R.id.playlistButton, "PlayListSheet")
        // The count text keeps its two leading spaces.
        assertEquals("  (3首)", sheet.findViewById<TextView>(R.id.playListCountTV).text.toString())
        val rows = sheet.findViewById<RecyclerView>(R.id.playListMusicRV).rows().map { it.findViewById<TextView>(R.id.musicNameTV) }
        assertEquals(listOf("两只老虎", "小星星", "生日快乐"), rows.map { it.text })
        // Only the song that plays is marked.
        assertEquals(listOf(true, false, false), rows.map { it.isSelected })
        rows[2].performClick()
        player.waitPlaying("生日快乐")

        sheet = player.sheet(R.id.playlistButton, "PlayListSheet")
        // Each tap moves to the next play mode: the first gives 单曲循环, the second 列表循环.
        sheet.findViewById<View>(R.id.playModeLayout).performClick()
        assertEquals("单曲循环", sheet.findViewById<TextView>(R.id.playModeTV).text.toString())
        sheet.findViewById<View>(R.id.playModeLayout).performClick()
        assertEquals("列表循环", sheet.findViewById<TextView>(R.id.playModeTV).text.toString())
        // the last song ends: the list starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        player.waitPlaying("两只老虎")
    }

    @Test
    fun offlineTheQueueSheetShowsTheListWithNoSongChosen() {
        // With no active network at all, the app sees itself offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        waitUntil { ShadowToast.showedToast("没有网络连接") }
        val rows = player.sheet(R.id.playlistButton, "PlayListSheet").findViewById<RecyclerView>(R.id.playListMusicRV).rows()
        // Nothing plays, so no row is marked.
        assertEquals(listOf(false, false, false), rows.map { it.findViewById<TextView>(R.id.musicNameTV).isSelected })
    }

    @Test
    fun favouriteIsKeptByTheServerAndShareSendsTheSongsPage() {
        signIn("13800000001")
        // a favourite already, so that the icon tells when the player's own query has come back
        ServiceManager.moErDuoService.favoriteMusic(MusicIDRequest(token, 101)).blockingFirst()
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        waitUntil { player.icon(R.id.favouriteButton) == R.drawable.ysc_collect_icon }
        player.tap(R.id.favouriteButton)
        // Unfavouriting reaches the server, so only 104 is left in 我喜欢的.
        waitUntil { player.icon(R.id.favouriteButton) == R.drawable.collect_icon }
        assertEquals(listOf(104), favourites())
        player.tap(R.id.favouriteButton)
        waitUntil { player.icon(R.id.favouriteButton) == R.drawable.ysc_collect_icon }
        assertEquals(listOf(101, 104), favourites())
        val home = open(MoErDuoActivity::class.java)
        // A new home screen counts the two favourites the server now holds.
        waitUntil { home.text(R.id.itemCount, R.id.favouriteButton) == "2" }

        // llwf builds a chooser whose text ends with the song's share page.
        player.sheet(R.id.shareButton, "ShareSheet").findViewById<View>(R.id.llwf).performClick()
        val chooser = player.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val page = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(page, page.endsWith("https://api.share.example/shareMp3.html?musicId=101"))
        // The success toast shows once the chooser is started.
        assertTrue(ShadowToast.showedToast("分享成功"))

        player.sheet(R.id.shareButton, "ShareSheet").findViewById<View>(R.id.llbbm).performClick()
        // llbbm opens ContactsActivity marked as a share.
        val contacts = player.started()
        assertEquals(ContactsActivity::class.java.name, contacts.component!!.className)
        assertTrue(contacts.getBooleanExtra("isShare", false))
    }

    @Test
    fun aDownloadKeepsTheSongWithItsCoverAndLyricsAndPlaysFromThem() {
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        player.tap(R.id.downloadLayout)
        // The bar shows as soon as the download is asked for, before the download runs.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.downloadProgressBar).visibility)
        // The IntentService runs here, on the test thread; single() fails unless exactly one
        // download was started.
        runDownload()
        waitUntil { player.icon(R.id.downloadButton) == R.drawable.yxz_downlaod_icon }
        assertEquals(View.GONE, player.findViewById<View>(R.id.downloadProgressBar).visibility)
        val dir = app.getMoErDuoDir()
        for (kind in listOf("music/101.wav", "cover/101.png", "lyric/101.lrc")) {
            // Each file is named <id>-<name>.<ext> in the MoErDuo folder and equals the server's
            // bytes.
            assertArrayEquals(server.files["moerduo/$kind"], dir.resolve("101-两只老虎." + kind.substringAfter('.')).readBytes())
        }
        assertEquals(listOf(101), ids("DownloadedMusic"))
        player.tap(R.id.downloadLayout)
        // A song already downloaded starts no second download.
        assertEquals(1, downloads().size)

        val home = open(MoErDuoActivity::class.java)
        assertEquals("1", home.text(R.id.itemCount, R.id.downloadItemLayout))
        home.findViewById<View>(R.id.downloadItemLayout).performClick()
        val downloads = home.started()
        assertEquals("我的下载", downloads.getStringExtra("PlayListName"))
        // The downloads list puts the local path into MUSIC's file column.
        val file = app.database.readableDatabase.rawQuery("SELECT file FROM MUSIC", null).use { it.moveToFirst(); it.getString(0) }
        assertEquals(dir.resolve("101-两只老虎.wav").path, file)
        // the server's copy is out of reach now
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.fileUrl("moerduo/music/101.wav")), IOException("offline"))
        // The local file needs its own length registered before the shadow player can decode it.
        decodes(file, server.files["moerduo/music/101.wav"]!!)
        player.close()
        player(downloads).waitPlaying("两只老虎")
    }

    @Test
    fun aFailedDownloadIsToldAndNotKept() {
        // the server lost the song's file
        server.files.remove("moerduo/music/101.wav")
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        player.tap(R.id.downloadLayout)
        runDownload()
        // The toast names the song that failed.
        waitUntil { ShadowToast.showedToast("两只老虎 下载失败") }
        assertEquals(View.GONE, player.findViewById<View>(R.id.downloadProgressBar).visibility)
        assertEquals(R.drawable.downlaod_icon, player.icon(R.id.downloadButton))
        assertEquals(listOf<Int>(), ids("DownloadedMusic"))
        // No partial file is left behind.
        assertFalse(app.getMoErDuoDir().resolve("101-两只老虎.wav").exists())
    }

    @Test
    fun onMobileDataThePlayerAsksBeforePlayingAndDownloading() {
        network(ConnectivityManager.TYPE_MOBILE)
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        // The dialog comes before anything plays.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        var ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("当前为非WiFi环境，是否使用流量播放?", shadowOf(ask).message.toString())
        assertFalse(player.audioServiceBinder.isPlaying)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        player.waitPlaying("两只老虎")
        // Confirming clears the static flag, so the next song plays without a new dialog: the
        // latest dialog is still the one confirmed.
        assertEquals(false, MainActivity.needPrompt4G)
        player.tap(R.id.nextButton)
        player.waitPlaying("小星星")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === ask)

        player.tap(R.id.downloadLayout)
        ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("当前为蜂窝数据网络,会使用流量进行下载,确定要下载吗?", shadowOf(ask).message.toString())
        // Declining starts nothing, and the next tap asks again.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        player.tap(R.id.downloadLayout)
        assertEquals(0, downloads().size)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the confirmed second ask starts the download.
        idle()
        assertEquals(1, downloads().size)
    }

    @Test
    fun theLyricPageFollowsThePlayTime() {
        val player = player(open(MoErDuoActivity::class.java).tapList("经典儿歌"))
        player.waitPlaying("两只老虎")
        // Tapping the cover swaps in the lyric page.
        player.findViewById<View>(R.id.coverCard).performClick()
        waitUntil { player.lyricFragment.isVisible && player.coverFragment.isHidden }
        val lrc = player.findViewById<LrcView>(R.id.lrcView)
        // lines and currentLine are private fields of LrcView, read by reflection.
        val lines = LrcView::class.java.getDeclaredField("lines").apply { isAccessible = true }
        val current = LrcView::class.java.getDeclaredField("currentLine").apply { isAccessible = true }
        // The song's .lrc file parses into four lines.
        waitUntil { (lines.get(lrc) as List<*>).size == 4 }
        // the second line starts at 2.8 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // currentLine counts from 0, so 1 is the second line, which is reached by 3 s.
        waitUntil { current.getInt(lrc) == 1 }
        lrc.performClick()
        // Tapping the lyrics brings the cover back.
        waitUntil { player.coverFragment.isVisible }
    }
}
