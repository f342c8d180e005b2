/*
 * Kotlin extension helpers used across the app: sending and sharing messages through RongIM,
 * refreshing RongIM's cached user info, checking network state, hashing and validating strings,
 * and showing toasts and log lines. The Rx helpers subscribe an Observable on the IO scheduler and
 * deliver results on the Android main thread. The lifecycle variant also ends the stream once its
 * owner reaches ON_STOP. Several Activity extensions only forward `this` to top-level functions of
 * the same name.
 */
package im.lepu.babamu.util

import android.app.Activity
import android.app.ActivityManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import im.lepu.babamu.App
import im.lepu.babamu.bean.OtherUserInfo
import im.lepu.babamu.bean.UserInfo
import im.lepu.babamu.view.discover.ContactsActivity
import im.lepu.babamu.view.discover.ShareUrlMessage

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.model.Message

import java.io.File
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

/**
 * Sharing does not send anything yet: it opens ContactsActivity with the message as an extra and
 * "isShare" set to true, so the user picks the recipient there.
 */
fun ShareUrlMessage.sendToBaBaMu(activity: Activity) {
    activity.startActivity(
            Intent(activity, ContactsActivity::class.java)
                    .putExtra("isShare", true)
                    .putExtra("MessageContent", this)
    )
}

/**
 * Both push arguments default to null and are passed to RongIM unchanged; the send result reaches
 * the caller only through sendMessageCallback.
 */
fun Message.sendToBaBaMu(sendMessageCallback: IRongCallback.ISendMessageCallback, pushContent: String? = null, pushData: String? = null) {
    RongIM.getInstance().sendMessage(this, pushContent, pushData, sendMessageCallback)
}

/**
 * The display name falls back to mobilePhone when nickname is null; with no avatar the cached user
 * has no portrait.
 */
fun UserInfo?.refreshToRongCache(targetId: String) {
    val displayName = this?.nickname ?: this?.mobilePhone
    RongIM.getInstance().refreshUserInfoCache(
            io.rong.imlib.model.UserInfo(targetId, displayName, this?.avatar?.let { Uri.parse(it) })
    )
}

/**
 * The name picks the first non-null value in this order: noteName, then nickname, then
 * mobilePhone. If the receiver is null, the name and the portrait are both null.
 */
fun OtherUserInfo?.refreshToRongCache(targetId: String) {
    val displayName = this?.noteName ?: this?.nickname ?: this?.mobilePhone
    RongIM.getInstance().refreshUserInfoCache(
            io.rong.imlib.model.UserInfo(targetId, displayName, this?.avatar?.let { Uri.parse(it) })
    )
}

/**
 * The attributes are assigned back to window.attributes because changing the returned object alone
 * does not make the window apply the new alpha.
 */
fun Activity.setBackAlpha(alpha: Float) = window.attributes.apply {
    this.alpha = alpha
}.let {
    window.attributes = it
}

fun Context.getMoErDuoDir(): File = getExternalFilesDir("moerduo")

fun Activity.getPlayListSize(): Boolean = getPlayListSize(this)

fun Activity.openPopupWindow(view: View) = openPopupWindow(this, view)

fun Activity.closeSoftKeyboard(editText: EditText) = closeSoftKeyboard(this, editText)

/** The fragment's view; support-fragment 28 has no requireView() of its own. */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

/**
 * Returns false when there is no active network. Otherwise the network must be both available and
 * connected.
 */
fun Context.isConnectedNetWork(): Boolean {
    val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.let {
        it.isAvailable && it.isConnected
    } ?: false
}

/**
 * Only TYPE_WIFI gives true; mobile and every other type give false. With no active network it
 * also shows a short toast before returning false.
 */
fun Context.isWifiConnected(): Boolean {
    val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return if (activeNetworkInfo != null) {
        when {
            activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI -> true
            activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE -> false
            else -> false
        }
    } else {
        "没有网络连接".toast(Toast.LENGTH_SHORT)
        false
    }
}

/**
 * A null receiver logs the text "null". The tag defaults to "BaBaMu".
 */
fun Any?.logE(tag: String? = null) {
    Log.e(tag ?: "BaBaMu", toString())
}

/**
 * Uses App.INSTANCE as the context, so it works from anywhere without an Activity, and shows the
 * receiver's toString().
 */
fun Any?.toast(duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(App.INSTANCE, toString(), duration).show()
}

fun <T> Observable<T>.bindThread(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * The stream stops at ON_STOP, not at ON_DESTROY, so a stopped screen receives nothing more from
 * it.
 */
fun <T> Observable<T>.bindThreadAndLifeCycle(owner: LifecycleOwner)
        : Observable<T> = this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .bindUntilEvent(owner, Lifecycle.Event.ON_STOP)

/**
 * matches() tests the whole string: only 6 to 20 ASCII letters or digits pass, so "abc12" (5
 * characters) or "abc_123" fails.
 */
fun String.isPwdValidate(): Boolean {
    val regEx = "[a-zA-Z0-9]{6,20}"
    val p = Pattern.compile(regEx)
    val m = p.matcher(this)
    return m.matches()
}

fun String.md5LowerCase(): String {
    var hash: ByteArray
    try {
        hash = MessageDigest.getInstance("MD5").digest(this.toByteArray(charset("UTF-8")))
    } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException("Huh, MD5 should be supported?", e)
    } catch (e: UnsupportedEncodingException) {
        throw RuntimeException("Huh, UTF-8 should be supported?", e)
    }

    val hex = StringBuilder(hash.size * 2)
    for (b in hash) {
        // Each byte is masked to 0..255 and padded to two hex digits. For example, byte 0x0A
        // becomes "0a" and byte -1 becomes "ff", giving a 32-character result.
        if ((b.toInt() and 0xFF) < 0x10) hex.append("0")
        hex.append(Integer.toHexString(b.toInt() and 0xFF))
    }
    return hex.toString().toLowerCase()
}

/**
 * Finds the running process whose pid equals this process's pid. Returns null if no entry matches.
 */
fun Context.getCurProcessName(): String? {
    val pid = android.os.Process.myPid()
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.runningAppProcesses.firstOrNull {
        it.pid == pid
    }?.processName
}
