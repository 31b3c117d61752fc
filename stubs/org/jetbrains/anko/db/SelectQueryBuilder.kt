// Stand-in for Anko 0.10 sqlite SelectQueryBuilder.kt (select(...).whereArgs(...).orderBy(...).limit(...) with bound arguments).
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SelectQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val columns: Array<out String>
) {
    private val orderBy = ArrayList<String>()
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        // Anko writes these values into the selection text, but this stub passes them as ?
        // arguments, bound as strings.
        val bound = bindArguments(select, args)
        selection = bound.first
        selectionArgs = bound.second
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    internal fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, if (columns.isEmpty()) null else arrayOf(*columns), selection,
                selectionArgs, null, null, if (orderBy.isEmpty()) null else orderBy.joinToString(", "), limit)
        return cursor.use { it.f() }
    }
}
