// Stand-in for Anko 0.10 sqlite sqlTypes.kt (column types INTEGER, TEXT, BLOB and the PRIMARY_KEY modifier).
package org.jetbrains.anko.db

interface SqlType {
    val name: String
    val modifier: String?

    fun render(): String = if (modifier == null) name else "$name $modifier"

    operator fun plus(m: SqlTypeModifier): SqlType =
            SqlTypeImpl(name, if (modifier == null) m.modifier else "$modifier ${m.modifier}")
}

interface SqlTypeModifier {
    val modifier: String
}

private class SqlTypeImpl(override val name: String, override val modifier: String? = null) : SqlType

private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier

/**
 * Anko also defines REAL, NUMERIC and modifiers such as NOT_NULL and AUTOINCREMENT.
 */
val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")
val BLOB: SqlType = SqlTypeImpl("BLOB")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifierImpl("PRIMARY KEY")
