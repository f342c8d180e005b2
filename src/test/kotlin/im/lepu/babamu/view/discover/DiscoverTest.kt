/*
 * Exercises the discover tab, the address book, friend requests and search, chats through the IM
 * library, group settings and QR scanning against AppTest's server. call() posts JSON straight to
 * the server's API as another client would, both to set up state such as messages from other users
 * and to read back what the screens changed, through stored() and profileOf(). The stored address
 * list is read from the app's own database with friendRows(). Several checks end with settle(),
 * which gives a request that should not be sent a real moment to go out before counting the
 * server's calls.
 */
package im.lepu.babamu.view.discover

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import im.lepu.babamu.AppTest
import im.lepu.babamu.R
import im.lepu.babamu.util.QRCodeUtil
import im.lepu.babamu.util.database
import im.lepu.babamu.util.sendToBaBaMu
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.mine.PointsActivity
import im.lepu.babamu.view.moerduo.MediaPlayActivity
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import java.io.File
import java.time.Duration
import me.dm7.barcodescanner.zxing.ZXingScannerView
import me.yokeyword.indexablerv.IndexableLayout
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DiscoverTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Calls a route of the stand-in server as another client would; returns the Result's data. */
    private fun call(route: String, vararg params: Pair<String, Any?>): JsonElement {
        // Every value becomes a string property; a null stays JSON null, and a nested JsonObject
        // goes in as its JSON text, so im/send receives its content as a string.
        val body = JsonObject().apply { params.forEach { addProperty(it.first, it.second?.toString()) } }
        val request = Request.Builder().url(server.apiBase() + route)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        // The request runs synchronously on the test thread; use closes the response, and only the
        // data field of the reply is returned.
        return OkHttpClient().newCall(request).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject["data"] }
    }

    @Before
    fun forgetTheTestBefore() {
        // the IM stand-in outlives the Application of the test before, whose chat screens were never closed
        RongIM.getInstance().setOpenConversation(null, null)
    }

    /**
     * Rows sorted by type, then id, each written as type, id and name, such as 1 10002 for the
     * teacher.
     */
    private fun friendRows(): List<String> = app.database.readableDatabase
            .rawQuery("select type, id, name from Friend order by type, id", null).use {
                // The sequence ends at the first null, that is once the cursor has no next row.
                generateSequence { if (it.moveToNext()) "${it.getInt(0)} ${it.getString(1)} ${it.getString(2)}" else null }.toList()
            }

    /**
     * Returns the screen the tap started, or null when it started none.
     */
    private fun Activity.click(id: Int): Intent {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    /** Another user sends a text through the IM stand-in's server. */
    private fun sendText(fromImToken: String, targetId: String, text: String, type: String = "private") {
        // RC:TxtMsg marks a text message, and its content object holds the text.
        call("im/send", "token" to fromImToken, "type" to type, "targetId" to targetId,
                "objectName" to "RC:TxtMsg", "content" to JsonObject().apply { addProperty("content", text) })
    }

    /** The main screen on its discover tab, which stores the address list. */
    private fun discoverTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.findViewById<ViewGroup>(R.id.mainTabLayout).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Rows in the Friend table are the sign that the tab has stored the address list.
        waitUntil { friendRows().isNotEmpty() }
        return main
    }

    /** What the server holds of a conversation, as its user sees it: "sender text" (a card's title). */
    private fun stored(imToken: String, targetId: String, type: String = "private") =
            call("im/messages", "token" to imToken, "type" to type, "targetId" to targetId).asJsonArray.map {
                // The content field is itself JSON text and is parsed again; a text message gives
                // its text and a card gives its title.
                val content = JsonParser().parse(it.asJsonObject["content"].asString).asJsonObject
                val text = if (it.asJsonObject["objectName"].asString == "RC:TxtMsg") content["content"] else content["title"]
                "${it.asJsonObject["senderUserId"].asString} ${text.asString}"
            }

    /**
     * Only visible TextViews count, in depth-first order; EditTexts are TextViews too, so typed
     * text is included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Builds the screen that the intent resolves to, as Android would start it. */
    private fun start(intent: Intent): ActivityController<Activity> {
        // Resolving through the package manager lets implicit intents, such as the IM library's
        // conversation URIs, build the activity the manifest declares for them.
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    private fun open(intent: Intent): Activity = start(intent).get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The other user as this one sees them on the server (user/getOtherUserInfo). */
    private fun profileOf(token: String, userId: String) =
            call("user/getOtherUserInfo", "token" to token, "userId" to userId).asJsonObject

    private fun Activity.title() = findViewById<TextView>(R.id.actionTitle).text.toString()

    private fun ConversationActivity.send(text: String) {
        // The chat's input and send button carry Android's own ids.
        findViewById<EditText>(android.R.id.edit).setText(text)
        findViewById<View>(android.R.id.button1).performClick()
    }

    private fun ListView.clickRow(text: String) {
        // Each row is built through the adapter to read its texts; first() throws if no row shows
        // the text.
        val position = (0 until adapter.count).first { texts(adapter.getView(it, null, this)).contains(text) }
        performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows on show, each as its texts. */
    private fun RecyclerView.rows(): List<View> {
        // Measured and laid out to 1000 x 3000 so that children exist; only rows within that
        // height are returned.
        measure(0, 0)
        layout(0, 0, 1000, 3000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun RecyclerView.row(text: String) = rows().first { texts(it).contains(text) }

    private fun RecyclerView.clickRow(text: String) {
        row(text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The IndexableLayout holds its RecyclerView as its first child.
     */
    private val Activity.contactRows get() = findViewById<IndexableLayout>(R.id.contactsRV).getChildAt(0) as RecyclerView

    /** Gives a request that should not be sent time to go out, then runs what the answers posted. */
    private fun settle() {
        // 300 ms of real time, long enough here for a wrongly sent request to reach the server
        // before its calls are counted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun discoverTabShowsTheDotsStoresTheAddressListAndOpensItsScreens() {
        connect("13800000001")
        val main = discoverTab()
        // The dot on the contacts entry shows once the address list has loaded.
        waitUntil { main.findViewById<View>(R.id.contactTipsView).visibility == View.VISIBLE }
        // Two friends of type 1 and the class group of type 2.
        assertEquals(listOf("1 10002 王老师", "1 10003 红红", "2 20001 一年级一班"), friendRows())
        // No message yet, so the unread marker stays hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tipsLayout).visibility)

        // a message arrives: the IM stand-in finds it at its next check, shows the dot and pushes it
        sendText("teacher-im-token", "10001", "明天交作业")
        // Five seconds of looper time let the IM client's periodic check find the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { main.findViewById<View>(R.id.tipsLayout).visibility == View.VISIBLE }
        waitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val pushed = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Exactly one notification, carrying the message's text.
        assertEquals("明天交作业", shadowOf(pushed).contentText)

        val list = main.click(R.id.imLayout)
        // The conversation list is opened by an implicit intent, so it is checked by what it
        // resolves to.
        assertEquals(ConversationListActivity::class.java.name,
                app.packageManager.resolveActivity(list, 0)?.activityInfo?.name)
        assertEquals(ContactsActivity::class.java.name, main.click(R.id.txlLayout).component?.className)
        assertEquals(PointsActivity::class.java.name, main.click(R.id.jfscLayout).component?.className)
        assertEquals(MediaPlayActivity::class.java.name, main.click(R.id.actionRight).component?.className)
    }

    @Test
    fun twoUsersChatThroughTheListAndTheConversation() {
        // The app registers exactly one extension module, its own.
        assertTrue(RongExtensionManager.getInstance().extensionModules.single() is BBMExtensionModule)
        connect("13800000002")
        val profile = Robolectric.buildActivity(ContactsProfileActivity::class.java,
                Intent().putExtra("UserID", "10001")).setup().get()
        // The teacher's remark for user 10001 is shown as the name.
        waitUntil { profile.findViewById<TextView>(R.id.noteNameTV).text == "小明(一班)" }
        val teacherChat = open(profile.click(R.id.chatButton)) as ConversationActivity
        waitUntil { teacherChat.title() == "小明(一班)" }
        teacherChat.send("你好小明")
        // The teacher's message is on the server in the conversation with 10001.
        waitUntil { stored("teacher-im-token", "10001") == listOf("10002 你好小明") }

        // Logging out lets the same IM client connect as the other user.
        RongIM.getInstance().logout()
        connect("13800000001")
        RongIM.getInstance().startConversationList(app, mapOf("private" to false, "group" to false))
        val list = open(shadowOf(app).nextStartedActivity) as ConversationListActivity
        val conversations = list.findViewById<ListView>(android.R.id.list)
        // The list shows the teacher's name with the last message once the conversation has
        // loaded.
        waitUntil { texts(conversations).containsAll(listOf("王老师", "你好小明")) }
        conversations.clickRow("你好小明")
        val chat = open(shadowOf(list).nextStartedActivity) as ConversationActivity
        waitUntil { chat.title() == "王老师" && texts(chat.findViewById(android.R.id.list)).contains("你好小明") }
        chat.send("收到")
        // Both messages are stored in order, the reply last with 10001 as sender.
        waitUntil { stored("teacher-im-token", "10001") == listOf("10002 你好小明", "10001 收到") }
        waitUntil { texts(chat.findViewById(android.R.id.list)).containsAll(listOf("你好小明", "收到")) }
    }

    @Test
    fun aRefusedImTokenFetchesANewOneAndReconnects() {
        signIn("13800000001")
        // The server now refuses the user's IM token.
        server.store.userById("10001").imToken = "revoked"
        // no new token to be had: the refused one is not tried again
        server.down += "user/getNewImToken"
        RongIM.getInstance().startPrivateChat(app, "10002", "王老师")
        open(shadowOf(app).nextStartedActivity)
        // The refusal makes the app ask for a new token.
        waitUntil { server.calls.contains("user/getNewImToken") }
        settle()
        // One connect and one token request: with no new token the refused one is not tried again.
        assertEquals(listOf(1, 1), listOf("im/connect", "user/getNewImToken").map { r -> server.calls.count { it == r } })

        // With the route back up, the next chat gets a new token and connects.
        server.down.clear()
        RongIM.getInstance().startPrivateChat(app, "10002", "王老师")
        val chat = open(shadowOf(app).nextStartedActivity)
        waitUntil { RongIM.getInstance().currentConnectionStatus == ConnectionStatus.CONNECTED }
        assertTrue(server.calls.contains("user/getNewImToken"))
        // The client is connected as user 10001.
        assertEquals("10001", RongIMClient.getInstance().currentUserId)
        // half a second later the chat makes way for the main screen
        assertEquals(MainActivity::class.java.name, chat.started().component?.className)
    }

    @Test
    fun searchFindsMessagesInAllChatsThenInOne() {
        sendText("teacher-im-token", "10001", "明天交作业")
        sendText("teacher-im-token", "10001", "别忘了带绘本")
        connect("13800000001")
        discoverTab()
        // The list is opened for private conversations only.
        RongIM.getInstance().startConversationList(app, mapOf("private" to false))
        val list = open(shadowOf(app).nextStartedActivity)
        val all = open(list.click(R.id.searchButton))
        // typed a character at a time: the first character's results, still on their way, are dropped
        all.findViewById<EditText>(R.id.searchConditionET).setText("作")
        all.findViewById<EditText>(R.id.searchConditionET).setText("作业")
        val found = all.findViewById<RecyclerView>(R.id.resultRV)
        // The one matching conversation shows.
        waitUntil { found.adapter!!.itemCount == 1 }
        // After settling the count is still one, so the late results of the first character were
        // not added.
        settle()
        assertEquals(1, found.adapter!!.itemCount)
        // The row sums up the chat's matches as one record.
        found.clickRow("共有1条相关聊天记录")
        val one = open(shadowOf(all).nextStartedActivity)
        val messages = one.findViewById<RecyclerView>(R.id.resultRV)
        waitUntil { messages.adapter!!.itemCount == 1 }
        messages.clickRow("明天交作业")
        val chat = shadowOf(one).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(chat, 0)?.activityInfo?.name)
        // The chat opened from the search result is the conversation with 10002.
        assertEquals("10002", chat.data?.getQueryParameter("targetId"))
    }

    @Test
    fun aSharedCardGoesToAFriendShowsInTheChatAndOpensItsPage() {
        connect("13800000001")
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The card is sent to a contact picked from the contacts screen this opens.
        ShareUrlMessage.obtain("磨耳朵分享", "Twinkle", "https://api.share.example/shareMp3.html?musicId=1", "",
                "[磨耳朵分享]").sendToBaBaMu(host)
        val contacts = open(shadowOf(host).nextStartedActivity)
        waitUntil { contacts.contactRows.adapter!!.itemCount > 0 }
        contacts.contactRows.clickRow("红红")
        // Accepts the send confirmation.
        positive()
        waitUntil { contacts.isFinishing }
        // User 10003 sees one message from 10001 whose card title is the share's title.
        assertEquals(listOf("10001 磨耳朵分享"), stored("student3-im-token", "10001"))

        // After sending, the contacts screen opens the chat with the friend.
        val chat = open(shadowOf(contacts).nextStartedActivity)
        val messages = chat.findViewById<ListView>(android.R.id.list)
        waitUntil { texts(messages).contains("[磨耳朵分享]") }
        messages.clickRow("[磨耳朵分享]")
        val page = open(shadowOf(chat).nextStartedActivity)
        assertTrue(page is WebViewActivity)
        // Tapping the card opens a web page with the card's title and URL.
        assertEquals("磨耳朵分享", page.title())
        assertEquals("https://api.share.example/shareMp3.html?musicId=1", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun addressBookOpensAFriendWhoseRemarkBlackListAndFriendshipChange() {
        signIn("13800000001")
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        // A row with only the letter H means the indexed list has been built.
        waitUntil { contacts.contactRows.rows().map(::texts).contains(listOf("H")) }
        val shown = contacts.contactRows.rows().map { texts(it).firstOrNull() }
        // The arrow rows are filtered out; the blank entry is a row whose first visible text is
        // empty.
        assertEquals(listOf("新的朋友", "王老师", "一年级一班", "", "H", "红红"), shown.filterNot { it == "↑" })
        // The new friends row carries a dot because a request is waiting.
        waitUntil { contacts.contactRows.row("新的朋友").findViewById<View>(R.id.contactTipsView).visibility == View.VISIBLE }

        contacts.contactRows.clickRow("红红")
        val profile = start(shadowOf(contacts).nextStartedActivity)
        waitUntil { profile.get().text(R.id.noteNameTV) == "红红" }
        assertEquals("昵称:小红", profile.get().text(R.id.nickNameTV))
        assertTrue(texts(profile.get().findViewById(R.id.moreInfoLayout)).containsAll(listOf("一年级一班", "李小红")))

        // a remark, then an empty one, which drops it: the profile falls back to the nickname
        for ((remark, expected) in listOf("同桌小红" to "同桌小红", "" to "小红")) {
            val setNote = open(profile.get().click(R.id.setNoteNameItem))
            setNote.type(R.id.noteNameET, remark)
            setNote.findViewById<View>(R.id.actionRight).performClick()
            waitUntil { setNote.isFinishing }
            // Pausing and resuming makes the profile read the remark again.
            profile.pause().resume()
            waitUntil { profile.get().text(R.id.noteNameTV) == expected }
        }
        // After the empty remark the server holds no remark at all.
        assertTrue(profileOf("student-token", "10003")["noteName"].isJsonNull)
        // Once the nickname stands in as the name, the separate nickname label is empty.
        assertEquals("", profile.get().text(R.id.nickNameTV))

        val black = profile.get().findViewById<Switch>(R.id.addToBlackSwitch)
        black.performClick()
        // The first tap puts 10003 on the black list on the server.
        waitUntil { profileOf("student-token", "10003")["isAddBlackUser"].asInt == 1 }
        // taken off the list elsewhere: the refused removal puts the switch back and sends nothing more
        call("friend/removeBlackUser", "token" to "student-token", "toUserId" to "10003")
        // The server refuses this removal, since the user is already off the list.
        black.performClick()
        waitUntil { black.isChecked }
        settle()
        // One add request in all and still off the list on the server: the switch was put back and
        // nothing more was sent.
        assertEquals(listOf(1, 0), listOf(server.calls.count { it == "friend/addBlackUser" }, profileOf("student-token", "10003")["isAddBlackUser"].asInt))
        // Putting the user back on the list elsewhere lets the next removal succeed.
        call("friend/addBlackUser", "token" to "student-token", "toUserId" to "10003")
        black.performClick()
        waitUntil { profileOf("student-token", "10003")["isAddBlackUser"].asInt == 0 }

        profile.get().findViewById<View>(R.id.removeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepts the removal confirmation.
        positive()
        waitUntil { profile.get().isFinishing }
        // The user is no longer a friend on the server.
        assertEquals(0, profileOf("student-token", "10003")["isMyFriend"].asInt)
    }

    @Test
    fun aFriendRequestIsAcceptedWithARemarkAndOnlyOnce() {
        signIn("13800000001")
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        waitUntil { contacts.contactRows.adapter!!.itemCount > 0 }
        contacts.contactRows.clickRow("新的朋友")
        val requests = open(shadowOf(contacts).nextStartedActivity).findViewById<RecyclerView>(R.id.newFriendRV)
        // One pending request and one already accepted.
        waitUntil { requests.adapter?.itemCount == 2 }
        assertEquals(listOf(listOf("小刚", "我是小刚", "接受"), listOf("红红", "我是小红", "已接受")), requests.rows().map(::texts))

        requests.row("小刚").findViewById<View>(R.id.addButton).performClick()
        // The accept screen is started from the activity that hosts the list.
        val accept = shadowOf(requests.context as Activity).nextStartedActivity
        val first = open(accept)
        first.type(R.id.remarkET, "刚刚")
        first.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { first.isFinishing }
        assertEquals(1, profileOf("student-token", "10004")["isMyFriend"].asInt)
        // Accepting with a remark makes 10004 a friend and stores the remark.
        assertEquals("刚刚", profileOf("student-token", "10004")["noteName"].asString)

        // the same request accepted a second time is told apart as friends already
        val again = open(accept)
        // The same intent opens the accept screen a second time for a request already accepted.
        again.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { again.isFinishing }
        assertTrue(ShadowToast.showedToast("你们已经是好友了"))
    }

    @Test
    fun aUserFoundByPhoneIsCalledAndAddedOrAskedWithAMessage() {
        signIn("13800000002")
        val add = Robolectric.buildActivity(AddFriendActivity::class.java).setup().get()
        // The screen shows the signed-in user's own number.
        assertEquals("我的手机号:13800000002", add.text(R.id.myPhoneNumber))
        val search = open(add.click(R.id.searchButton))
        // an unknown number finds no one
        search.type(R.id.searchConditionET, "13900000000")
        search.findViewById<View>(R.id.searchButton).performClick()
        waitUntil { ShadowToast.showedToast("该手机号未注册巴巴姆") }
        // An unknown number opens no profile.
        assertNull(shadowOf(search).nextStartedActivity)

        search.type(R.id.searchConditionET, "13800000005")
        search.findViewById<View>(R.id.searchButton).performClick()
        val profile = open(search.started())
        waitUntil { profile.text(R.id.noteNameTV) == "乐乐" }
        // The call button starts a dial intent.
        assertEquals(Intent.ACTION_DIAL, profile.click(R.id.callButton).action)
        // For a user who is not yet a friend the chat button adds instead.
        assertEquals("添加到通讯录", profile.text(R.id.chatButton))
        profile.findViewById<View>(R.id.chatButton).performClick()
        waitUntil { ShadowToast.showedToast("提交申请成功") }
        // User 10005 accepts without asking, so the friendship holds at once.
        assertEquals(1, profileOf("teacher-token", "10005")["isMyFriend"].asInt)

        // who wants to be asked first gets a request with a message
        val asked = open(Intent().putExtra("UserID", "10004").setClass(app, ContactsProfileActivity::class.java))
        waitUntil { asked.text(R.id.noteNameTV) == "小刚" }
        val apply = open(asked.click(R.id.chatButton))
        // The message is prefilled with the teacher's own introduction.
        assertEquals("我是王老师", apply.text(R.id.applyMessageET))
        apply.type(R.id.remarkET, "小刚同学")
        apply.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { apply.isFinishing }
        val request = call("friend/getNewFriendList", "token" to "student4-token").asJsonObject["newFriends"].asJsonArray[0].asJsonObject
        // User 10004 sees a pending request, status 0, from 10002 with that message.
        assertEquals(listOf("10002", "我是王老师", "0"), listOf(request["friendInfo"].asJsonObject["userId"].asString,
                request["message"].asString, request["makingStatus"].asString))
        // The remark given while asking is already stored for the asker.
        assertEquals("小刚同学", profileOf("teacher-token", "10004")["noteName"].asString)
    }

    @Test
    fun phoneBookNumbersAreMatchedByTheServer() {
        signIn("13800000001")
        // the phone book, as the host's contacts provider gives it
        val book = MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, "photo_uri")).apply {
            addRow(arrayOf("同桌", "138 0000 0003", null))
            addRow(arrayOf("乐乐妈妈", "+86 138-0000-0005", null))
            addRow(arrayOf("张阿姨", "13912345678", null))
            addRow(arrayOf("家里", "010-12345678", null))
        }
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Every query gets the same cursor, whatever is asked.
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = book
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        })
        // Reading contacts needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val add = Robolectric.buildActivity(AddFriendActivity::class.java).setup().get()
        val turned = start(add.click(R.id.phoneContactsButton))
        // turned: the loader kept over the rotation hands its cursor, read once, to the new screen
        turned.recreate()
        val check = turned.get()
        val rows = check.findViewById<IndexableLayout>(R.id.phoneContactsRV).getChildAt(0) as RecyclerView
        waitUntil { rows.adapter!!.itemCount > 1 }
        // Two numbers match users, 10005 still to add and 10003 already a friend, an unknown
        // mobile can be invited, and the landline is left out; names are grouped under letter
        // headers and blank rows are dropped.
        assertEquals(listOf(listOf("L"), listOf("乐乐妈妈", "巴巴姆昵称: 乐乐", "添加"), listOf("T"),
                listOf("同桌", "巴巴姆昵称: 小红", "已添加"), listOf("Z"), listOf("张阿姨", "邀请")),
                rows.rows().map(::texts).filter { it.firstOrNull() != "" })
        rows.row("乐乐妈妈").findViewById<View>(R.id.addButton).performClick()
        val apply = shadowOf(check).nextStartedActivity
        assertEquals(ApplyFriendActivity::class.java.name, apply.component?.className)
        // Adding opens the apply screen for user 10005.
        assertEquals("10005", apply.getStringExtra("UserID"))
    }

    @Test
    fun groupProfileSetsTheChatMyNicknameAndTheNotice() {
        // The student's group message exists before the teacher connects, so the search below can
        // find it.
        sendText("student-im-token", "20001", "家长会几点开始", "group")
        connect("13800000002")
        // Opening the discover tab first stores the group, which the group's search needs.
        val contacts = open(discoverTab().click(R.id.txlLayout))
        waitUntil { contacts.contactRows.adapter!!.itemCount > 0 }
        contacts.contactRows.clickRow("一年级一班")
        val group = start(shadowOf(contacts).nextStartedActivity)
        val profile = group.get()
        // The title counts the group's 4 members.
        waitUntil { profile.title() == "一年级一班(4)" }
        val members = profile.findViewById<RecyclerView>(R.id.memberRV)
        // Members show in group order, with the viewer's remarks as names.
        assertEquals(listOf("王老师", "小明(一班)", "小红", "小刚"), members.rows().flatMap(::texts))
        members.clickRow("小红")
        assertEquals("10003", shadowOf(profile).nextStartedActivity.getStringExtra("UserID"))

        profile.findViewById<Switch>(R.id.noDisturbSwitch).performClick()
        profile.findViewById<Switch>(R.id.setTopSwitch).performClick()
        // The server's notification state for the group reads 0 after the switch.
        waitUntil { call("im/notification", "token" to "teacher-im-token", "type" to "group", "targetId" to "20001").asInt == 0 }
        // The pin switch pins the group conversation on the server.
        waitUntil { call("im/conversation", "token" to "teacher-im-token", "type" to "group", "targetId" to "20001").asJsonObject["isTop"].asBoolean }

        val search = open(profile.click(R.id.findChatRecordItem))
        search.type(R.id.searchConditionET, "家长会")
        val found = search.findViewById<RecyclerView>(R.id.resultRV)
        waitUntil { found.adapter!!.itemCount == 1 }
        // The one result row holds the student's message.
        assertTrue(texts(found.rows().single()).contains("家长会几点开始"))
        profile.findViewById<View>(R.id.clearChatRecordItem).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        positive()
        // Clearing the history empties the group conversation on the server.
        waitUntil { stored("teacher-im-token", "20001", "group").isEmpty() }

        // a blank nickname is not sent; a real one is
        val nick = open(profile.click(R.id.groupNickName))
        // A blank name is not sent and the screen stays; the real name closes it.
        nick.type(R.id.nickNameET, "   ")
        nick.findViewById<View>(R.id.actionRight).performClick()
        nick.type(R.id.nickNameET, "班主任")
        nick.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { nick.isFinishing }
        // Exactly one nickname request reached the server.
        assertEquals(1, server.calls.count { it == "group/setMyNickNameInGroup" })

        val notice = open(profile.click(R.id.groupNoticeItem))
        assertEquals("本周五下午三点开家长会，请各位家长准时参加。", notice.text(R.id.noticeTV))
        val editing = notice.click(R.id.editButton)
        val edit = open(editing)
        assertEquals("本周五下午三点开家长会，请各位家长准时参加。", edit.text(R.id.contentET))
        edit.type(R.id.contentET, "家长会改到周六上午")
        edit.findViewById<View>(R.id.actionRight).performClick()
        waitUntil { edit.isFinishing }
        // The two screens run under separate controllers, so the editor's result is handed to the
        // notice screen by hand.
        shadowOf(notice).receiveResult(editing, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("家长会改到周六上午", notice.text(R.id.noticeTV))

        // Pausing and resuming makes the profile read the group again.
        group.pause().resume()
        waitUntil { texts(profile.findViewById(R.id.groupNickName)).contains("班主任") }
        val detail = call("group/getGroupDetail", "token" to "student-token", "groupId" to "20001").asJsonObject
        assertEquals("家长会改到周六上午", detail["groupNotice"].asString)
        // The first member is the teacher, whose group nickname is now stored.
        assertEquals("班主任", detail["members"].asJsonArray[0].asJsonObject["nickNameInGroup"].asString)
        val chat = profile.click(R.id.chatButton)
        // Decoded so the title can be compared as written.
        assertEquals("rong://im.lepu.babamu/conversation/group?targetId=20001&title=一年级一班(4)", Uri.decode(chat.dataString))
    }

    @Test
    fun groupSwitchesThatTheImCannotReadOrSetStayAsTheyWere() {
        // These IM routes fail for the whole test.
        server.down += listOf("im/conversation", "im/notification", "im/top")
        connect("13800000002")
        val profile = open(Intent(app, GroupProfileActivity::class.java).putExtra("target_id", "20001"))
        // the pin state can't be read: the switch stays off, and nothing was set to fail
        waitUntil { server.calls.contains("im/conversation") }
        // Reading the pin state failed; settling makes sure no failure toast or checked switch
        // follows.
        settle()
        val switches = listOf(R.id.noDisturbSwitch, R.id.setTopSwitch).map { profile.findViewById<Switch>(it) }
        assertFalse(ShadowToast.showedToast("设置失败") || switches[1].isChecked)
        // nor set: each switch is put back, and that sends no request of its own
        switches.forEach { it.performClick() }
        // Each switch flips back when its request fails.
        waitUntil { switches.none { it.isChecked } }
        settle()
        // Two notification requests and one pin request in all: putting the switches back sent
        // none of their own.
        assertEquals(listOf(2, 1), listOf("im/notification", "im/top").map { r -> server.calls.count { it == r } })
        assertTrue(ShadowToast.showedToast("设置失败"))

        // the group is not stored yet (the discover tab was not opened): there is nothing to search with
        profile.findViewById<View>(R.id.findChatRecordItem).performClick()
        // Without the stored group the search screen is not opened.
        assertNull(shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun aUserTheServerCannotNameIsKeptForTheChatsByIdAlone() {
        // a chat asks for a user it has not cached while the server can't be reached
        server.down += "user/getOtherUserInfo"
        // Not cached: the first lookup returns null while it asks the server.
        assertNull(RongIM.getInstance().getUserInfo("10099"))
        // Even though the server could not answer, the user is kept with only its id.
        waitUntil { RongIM.getInstance().getUserInfo("10099") != null }
        // Nothing is known of the user beyond the id, so there is no portrait.
        assertNull(RongIM.getInstance().getUserInfo("10099").portraitUri)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aQrCardIsReadFromAPictureOrByTheCamera() {
        signIn("13800000001")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Gives the host a camera 0 for the scanner to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val add = Robolectric.buildActivity(AddFriendActivity::class.java).setup().get()
        val scan = open(add.click(R.id.scanButton))

        // pictures picked from the album: a code that is no user's card is only told, then the
        // card of user 10003
        fun pick(code: String?) {
            // Each pick overwrites the same file with a 300 x 300 PNG of the code.
            val picture = File(app.cacheDir, "code.png")
            picture.outputStream().use { QRCodeUtil.createQRImage(code, 300, 300, null)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The picked picture comes back as the result of the album request the toolbar button
            // started.
            shadowOf(scan).receiveResult(scan.click(R.id.actionRight), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        pick("hello")
        waitUntil { ShadowToast.showedToast("扫描到:hello") }
        // A code that is no user's card only shows a toast and leaves the screen open.
        assertFalse(scan.isFinishing)
        pick(server.store.userById("10003").QRCode)
        val next = scan.started()
        assertEquals(ContactsProfileActivity::class.java.name, next.component?.className)
        assertEquals("10003", next.getStringExtra("UserID"))
        // A user's card opens that user's profile and closes the scan screen.
        assertTrue(scan.isFinishing)

        // the card of user 10004 held up to the camera
        val camera = open(add.click(R.id.scanButton)) as QRScanActivity
        // The scanner is the view of the fragment tagged SCAN_FRAGMENT.
        val scanner = camera.supportFragmentManager.findFragmentByTag("SCAN_FRAGMENT")!!.view as ZXingScannerView
        val size = Camera.open().parameters.previewSize
        // The frame is built at the preview size, with the code placed inside the rectangle the
        // scanner reads at that size.
        scanner.onPreviewFrame(frame("http://www.scan.example/user/10004", size, scanner.getFramingRectInPreview(size.width, size.height)), Camera.open())
        assertEquals("10004", camera.started().getStringExtra("UserID"))
    }

    /** A camera preview frame (NV21) with the QR code of this text held up in the scanner's frame. */
    private fun frame(text: String, size: Camera.Size, inFrame: Rect): ByteArray {
        val side = minOf(inFrame.width(), inFrame.height())
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // A pixel is dark only inside the square and where the code's matrix is set.
            val dark = x - inFrame.left in 0 until side && y - inFrame.top in 0 until side && code.get(x - inFrame.left, y - inFrame.top)
            // Only the luma plane, the first width x height bytes, is written: 0 for dark and 255
            // for light.
            frame[y * size.width + x] = if (dark) 0 else 255.toByte()
        }
        return frame
    }
}
