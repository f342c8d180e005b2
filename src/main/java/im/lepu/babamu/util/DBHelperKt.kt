@file:JvmName("DBHelperKt")

package im.lepu.babamu.util

import android.content.Context

const val TABLE_NAME_MUSIC = "MUSIC"
const val TABLE_NAME_CURRENT_PLAY = "CurrentPlay"
const val TABLE_NAME_DOWNLOAD_MUSIC = "DownloadedMusic"
/**
 * These are the values for the type column of TABLE_NAME_FRIEND.
 */
const val FRIEND_TYPE_PRIVATE = 1
const val FRIEND_TYPE_GROUP = 2
val Context.database: DBHelper
    get() = DBHelper.getInstance(applicationContext)
// Same helper as database; its own JVM name keeps it apart from that property's getter.
@JvmName("databaseOf")
fun Context.getDatabase(): DBHelper = database
const val TABLE_NAME_FRIEND = "Friend"
