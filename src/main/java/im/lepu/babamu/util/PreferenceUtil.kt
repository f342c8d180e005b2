/*
 * Keeps the current UserInfo as Gson JSON under one key in the default SharedPreferences. The
 * userInfo property and its getter and setter share that one entry.
 */
package im.lepu.babamu.util

import android.preference.PreferenceManager

import com.google.gson.Gson

import im.lepu.babamu.App
import im.lepu.babamu.bean.UserInfo

object PreferenceUtil {
    private var USERINFO_KEY = "UserInfo"

    private val gson = Gson()

    private val def = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE)

    var userInfo: UserInfo?
        @JvmName("userInfo") get() = getUserInfo()
        @JvmName("userInfo") set(value) = setUserInfo(value)

    fun setUserInfo(value: UserInfo?) {
        if (value == null) {
            // Null removes the key. apply() writes asynchronously, but later reads in this process
            // see the change at once.
            def.edit().remove(USERINFO_KEY).apply()
        } else def.edit().putString(USERINFO_KEY, gson.toJson(value)).apply()
    }

    fun getUserInfo(): UserInfo? {
        val json = def.getString(USERINFO_KEY, null)
        // When nothing is stored, json is null, and Gson returns null for it.
        return gson.fromJson(json, UserInfo::class.java)
    }
}
