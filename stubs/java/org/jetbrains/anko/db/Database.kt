// Stand-in for Anko 0.10 (org.jetbrains.anko), which no registry serves: only the members this
// app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** A column type of createTable. */
interface SqlType {
    val name: String
}

private class SqlTypeImpl(override val name: String) : SqlType {
    override fun toString() = name
}

val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")

/** CREATE TABLE [IF NOT EXISTS] with these columns. */
fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escapedName = tableName.replace("`", "``")
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
    execSQL(columns.joinToString(", ", prefix = "CREATE TABLE $ifNotExistsText `$escapedName`(", postfix = ");") {
        "`${it.first.replace("`", "``")}` ${it.second.name}"
    })
}

/** Inserts one row; returns its row id, or -1 on failure. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, toContentValues(values))

/** Deletes the rows matching whereClause ("" for all), its {name} placeholders bound from args. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, null, null)
    // The {name} values go in as ? string parameters here, while Anko's delete and whereArgs write
    // them into the SQL text itself, quoting and escaping strings.
    val (sql, bound) = bindPlaceholders(whereClause, args)
    return delete(tableName, sql, bound)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, columns)

/** A query on one table, run by exec. */
class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /** WHERE with {name} placeholders, bound from args. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, bound) = bindPlaceholders(select, args)
        selection = sql
        selectionArgs = bound
        return this
    }

    /** Runs the query and hands the cursor to f, closing it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, if (columns.isEmpty()) null else arrayOf(*columns),
            selection, selectionArgs, null, null, null)
        return cursor.use { it.f() }
    }
}

/** Turns each {name} into ? and lists the matching values, in order, as SQL parameters. */
private fun bindPlaceholders(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = mutableListOf<String>()
    val sql = Regex("\\{([^}]+)}").replace(clause) { match ->
        val name = match.groupValues[1]
        if (!values.containsKey(name)) throw IllegalStateException("Can't find a value for key $name")
        val value = values.getValue(name)
        bound.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val cv = ContentValues()
    for ((key, value) in values) {
        // An unsupported value type throws IllegalArgumentException here, where Anko throws
        // AnkoException.
        when (value) {
            null -> cv.putNull(key)
            is Boolean -> cv.put(key, value)
            is Byte -> cv.put(key, value)
            is ByteArray -> cv.put(key, value)
            is Double -> cv.put(key, value)
            is Float -> cv.put(key, value)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            is Short -> cv.put(key, value)
            is String -> cv.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return cv
}
