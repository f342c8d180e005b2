/*
 * Holds top-level helpers. The receiverless wrappers delegate to extension functions.
 * removeActivity and exitApp post events on RxBus, and BaseActivity instances answer those events
 * by finishing. The rest hide or show the soft keyboard, open a dimming delete popup and check
 * whether the local music table has any rows.
 */
package im.lepu.babamu.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.arch.lifecycle.LifecycleOwner

import im.lepu.babamu.R
import im.lepu.babamu.bean.Music
import im.lepu.babamu.bean.OtherUserInfo
import im.lepu.babamu.event.CloseActivityEvent
import im.lepu.babamu.event.ExitAppEvent
import im.lepu.babamu.view.discover.ShareUrlMessage

import io.reactivex.Observable

import java.io.File
import java.util.ArrayList

/*
 * The forms of ExtKt's extensions that callers write without a receiver.
 */
fun toast(msg: Any?) = msg.toast()

fun logE(msg: Any?) = msg.logE()

fun <T> bindThreadAndLifeCycle(observable: Observable<T>, owner: LifecycleOwner) = observable.bindThreadAndLifeCycle(owner)

fun isPwdValidate(pwd: String) = pwd.isPwdValidate()

fun md5LowerCase(text: String) = text.md5LowerCase()

fun getMoErDuoDir(context: Context?): File? = context?.getMoErDuoDir()

fun refreshToRongCache(info: OtherUserInfo?, targetId: String) = info.refreshToRongCache(targetId)

fun sendToBaBaMu(message: ShareUrlMessage, activity: Activity) = message.sendToBaBaMu(activity)

/**
 * Each live BaseActivity whose javaClass.name equals className finishes, so callers must pass the
 * fully qualified class name.
 */
fun removeActivity(className: String) {
    RxBus.send(CloseActivityEvent(className))
}

/**
 * Every live BaseActivity finishes on this event, whatever its class.
 */
fun exitApp() {
    RxBus.send(ExitAppEvent())
}

fun closeSoftKeyboard(activity: Activity, editText: EditText) {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
        editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
    )
}

/**
 * Inflates the delete popup and centers it over view's window. The activity is dimmed to half
 * opacity while the popup shows, and full opacity returns on dismiss. The popup is focusable, so
 * it receives key input. Callers get the PopupWindow back to wire its buttons.
 */
fun openPopupWindow(activity: Activity, view: View): PopupWindow {
    val popView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_delete, null)
    return PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT).apply {
        setBackAlpha(activity, 0.5f)
        isFocusable = true
        showAtLocation(view, Gravity.CENTER, 0, 0)
        setOnDismissListener {
            setBackAlpha(activity, 1f)
        }
    }
}

/**
 * alpha runs from 0 (transparent) to 1 (opaque). Assigning attributes back to the window is what
 * applies the change.
 */
fun setBackAlpha(activity: Activity, alpha: Float) {
    val window = activity.window
    val lp = window.attributes
    lp.alpha = alpha
    window.attributes = lp
}

fun openKeyboard(editText: EditText, context: Context) {
    val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS)
    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

/**
 * Reads every row of the music table into Music objects and returns true if at least one was
 * found. Because of that, false means an empty playlist.
 */
fun getPlayListSize(activity: Activity): Boolean {
    val dbHelper = DBHelper.getInstance(activity)
    var playList = ArrayList<Music>()
    playList.clear()
    //查询获得游标
    val sqLiteDatabase = dbHelper.readableDatabase
    val cursor =
        sqLiteDatabase.query(TABLE_NAME_MUSIC, arrayOf("musicId", "name", "cover", "file", "lyricFile", "isFavorite"), null, null, null, null, null, null)
    while (cursor.moveToNext()) {
        val musicId = cursor.getInt(0)
        val name = cursor.getString(1)
        val cover = cursor.getString(2)
        val file = cursor.getString(3)
        val lyricFile = cursor.getString(4)
        val isFavorite = cursor.getInt(5)
        val music = Music(musicId, name, cover, file, lyricFile, isFavorite)
        playList.add(music)
    }
    cursor.close()
    return if (playList.size == 0) {
        false
    } else {
        true
    }
}
