/*
 * Keeps the player's state (play list id, progress, play mode, list index and timer label) in one
 * private SharedPreferences file, with one shared instance handed out by get; each setter writes
 * at once with apply.
 */
package im.lepu.babamu.view.moerduo

import android.content.Context
import android.content.SharedPreferences

class MoErDuoPreference(context: Context) {

    companion object {
        private var moErDuoPreference: MoErDuoPreference? = null
        /**
         * Caches the first instance created, so the context given on that first call supplies the
         * preferences for every later call.
         */
        operator fun get(context: Context): MoErDuoPreference {
            return moErDuoPreference
                ?: MoErDuoPreference(context).also { moErDuoPreference = it }
        }
    }

    private val preference = context.getSharedPreferences("MOERDUO_SHARED_PREF", Context.MODE_PRIVATE)

    var currentPlayListID: Int = 0
        get() = preference.getInt("MED_PLAY_LIST_ID", -1)
        set(value) {
            field = value
            preference.edit().putInt("MED_PLAY_LIST_ID", value).apply()
        }

    var currentProgress: Int
        get() = preference.getInt("MED_CURRENT_POSITION", 0)
        set(value) {
            // Zero removes the key; the getter's default of 0 makes reading it back the same.
            if (value == 0) preference.edit().remove("MED_CURRENT_POSITION").apply()
            else preference.edit().putInt("MED_CURRENT_POSITION", value).apply()
        }

    var playMode: Int
        get() = preference.getInt("MED_PLAY_MODE", 0)
        set(value) {
            preference.edit().putInt("MED_PLAY_MODE", value).apply()
        }

    var currentPlayIndex: Int
        get() = preference.getInt("MED_CURRENT_INDEX", 0)
        set(value) {
            preference.edit().putInt("MED_CURRENT_INDEX", value).apply()
        }

    var currentTimerTips: String
        get() = preference.getString("MED_TIMER_TIPS", "定时")
        set(value) {
            preference.edit().putString("MED_TIMER_TIPS", value).apply()
        }
}
