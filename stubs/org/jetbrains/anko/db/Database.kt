// Stand-in for Anko 0.10 sqlite Database.kt (ManagedSQLiteOpenHelper.use, createTable, insert, delete, update, select, transaction).
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

enum class SqlOrderDirection { ASC, DESC }

// One writable database is shared by every use block; it is closed when the last open block ends.
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    try {
        beginTransaction()
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escapedTableName = tableName.replace("`", "``")
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
    execSQL(columns.joinToString(", ", prefix = "CREATE TABLE $ifNotExistsText `$escapedTableName`(", postfix = ");") { col ->
        "${col.first} ${col.second.render()}"
    })
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, null, null)
    // Anko writes each value into the clause text and quotes strings, but this stub passes the
    // values as ? arguments, so each one reaches SQLite as text.
    val bound = bindArguments(whereClause, args)
    return delete(tableName, bound.first, bound.second)
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
        SelectQueryBuilder(this, tableName, columns)

internal fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return values
}

// Turns every "{name}" in the clause into a "?" and collects the named values, in order, as the
// bound arguments. A null value is written as NULL. Booleans bind as 1 and 0.
internal fun bindArguments(whereClause: String, args: Array<out Pair<String, Any?>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val bound = ArrayList<String>()
    val sql = Regex("\\{([^}]+)}").replace(whereClause) { match ->
        val name = match.groupValues[1]
        if (!named.containsKey(name)) throw IllegalStateException("Can't find a value for key $name")
        when (val value = named[name]) {
            null -> "NULL"
            is Boolean -> { bound.add(if (value) "1" else "0"); "?" }
            else -> { bound.add(value.toString()); "?" }
        }
    }
    return Pair(sql, bound.toTypedArray())
}
