// Stand-in for Anko 0.10 sqlite UpdateQueryBuilder.kt (update(...).whereArgs(...).exec() with bound arguments).
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

class UpdateQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        // Anko writes the values into the text, but this stub binds them as arguments.
        val bound = bindArguments(select, args)
        selection = bound.first
        selectionArgs = bound.second
        return this
    }

    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, selectionArgs)
}
