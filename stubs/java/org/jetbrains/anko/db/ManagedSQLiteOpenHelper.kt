// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An SQLiteOpenHelper whose use {} opens the database, runs the block on it and closes it once
 * no other use {} (on any thread) still needs it.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val lock = Any()
    private var openCount = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val database = synchronized(lock) {
            openCount++
            db ?: writableDatabase.also { db = it }
        }
        try {
            return database.f()
        } finally {
            synchronized(lock) {
                openCount--
                if (openCount == 0) {
                    database.close()
                    db = null
                }
            }
        }
    }
}
