// Stand-in for Anko 0.10 sqlite SqlParsers.kt (RowParser, rowParser, IntParser, StringParser, parseList, parseOpt).
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteException

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

// Column values as SQLite holds them: INTEGER as Long, REAL as Double, TEXT as String, BLOB as
// ByteArray, NULL as null. A lambda parameter declared Int takes the Long through Number.intValue.
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, R> rowParser(parser: (T1, T2, T3, T4, T5) -> R): RowParser<R> {
    return object : RowParser<R> {
        override fun parseRow(columns: Array<Any?>): R {
            if (columns.size != 5) throw SQLiteException("Invalid row: 5 columns required")
            return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> rowParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R): RowParser<R> {
    return object : RowParser<R> {
        override fun parseRow(columns: Array<Any?>): R {
            if (columns.size != 9) throw SQLiteException("Invalid row: 9 columns required")
            return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5,
                    columns[5] as T6, columns[6] as T7, columns[7] as T8, columns[8] as T9)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> rowParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R): RowParser<R> {
    return object : RowParser<R> {
        override fun parseRow(columns: Array<Any?>): R {
            if (columns.size != 10) throw SQLiteException("Invalid row: 10 columns required")
            return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5,
                    columns[5] as T6, columns[6] as T7, columns[7] as T8, columns[8] as T9, columns[9] as T10)
        }
    }
}

private class SingleColumnParser<out T>(private val modifier: (Any?) -> T) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        if (columns.size != 1) throw SQLiteException("Invalid row: row for SingleColumnParser must contain exactly one column")
        return modifier(columns[0])
    }
}

val IntParser: RowParser<Int> = SingleColumnParser { (it as Long).toInt() }
val StringParser: RowParser<String> = SingleColumnParser { it as String }

fun <T : Any> SelectQueryBuilder.parseList(parser: RowParser<T>): List<T> = exec { parseList(parser) }

fun <T : Any> SelectQueryBuilder.parseOpt(parser: RowParser<T>): T? = exec { parseOpt(parser) }

/**
 * Private here, so only the SelectQueryBuilder forms below reach this and parseOpt; in Anko the
 * Cursor forms of parseList and parseOpt are public and close the cursor when they finish, while
 * these two never call close themselves.
 */
private fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    while (moveToNext()) {
        list.add(parser.parseRow(readColumnsArray(this)))
    }
    return list
}

// More than one row is an error, as in Anko.
private fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw SQLiteException("parseSingle accepts only cursors with getCount == 1")
    if (!moveToFirst()) return null
    return parser.parseRow(readColumnsArray(this))
}

private fun readColumnsArray(cursor: Cursor): Array<Any?> {
    val count = cursor.columnCount
    val list = ArrayList<Any?>(count)
    for (i in 0 until count) {
        list.add(when (cursor.getType(i)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
            Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
            else -> throw SQLiteException("Unknown column type")
        })
    }
    return list.toTypedArray()
}
