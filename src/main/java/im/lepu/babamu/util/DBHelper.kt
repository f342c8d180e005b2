/*
 * Opens the app's single SQLite database, BaBaMu_DB, at schema version 1 through Anko's
 * ManagedSQLiteOpenHelper. On first creation it defines four tables: three share the music
 * columns, with the downloaded-music table lacking isFavorite, and one holds friend entries.
 * Callers reach the helper through getInstance, which hands out one shared instance per process.
 */
package im.lepu.babamu.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class DBHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "BaBaMu_DB", null, 1) {

    companion object {
        private var instance: DBHelper? = null

        /**
         * This is synchronized so that concurrent first calls build only one helper. The singleton
         * keeps the application context so it does not hold on to an Activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): DBHelper {
            if (instance == null) {
                instance =
                    DBHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(TABLE_NAME_MUSIC, true,
            "musicId" to INTEGER,
            "name" to TEXT,
            "cover" to TEXT,
            "file" to TEXT,
            "lyricFile" to TEXT,
            "isFavorite" to INTEGER)
        db.createTable(TABLE_NAME_CURRENT_PLAY, true,
            "musicId" to INTEGER,
            "name" to TEXT,
            "cover" to TEXT,
            "file" to TEXT,
            "lyricFile" to TEXT,
            "isFavorite" to INTEGER)
        db.createTable(TABLE_NAME_DOWNLOAD_MUSIC, true,
            "musicId" to INTEGER,
            "name" to TEXT,
            "cover" to TEXT,
            "file" to TEXT,
            "lyricFile" to TEXT)
        db.createTable(TABLE_NAME_FRIEND, true,
            "type" to INTEGER,
            "id" to TEXT,
            "name" to TEXT,
            "avatar" to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

}
