/*
 * Binds possibly-null Kotlin values to SQLite statements and runs one-off write statements. Each
 * nullable helper binds SQL NULL for null and the typed value otherwise, and booleans are stored
 * as 1 or 0.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteStatement

// Bind helpers for the hand-joined DAO implementations: a null value binds SQL NULL.

internal fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
    if (value == null) bindNull(index) else bindText(index, value)
}

internal fun SQLiteStatement.bindDoubleOrNull(index: Int, value: Double?) {
    if (value == null) bindNull(index) else bindDouble(index, value)
}

internal fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
    if (value == null) bindNull(index) else bindLong(index, value)
}

internal fun SQLiteStatement.bindBoolean(index: Int, value: Boolean) = bindLong(index, if (value) 1L else 0L)

/** Runs a statement that returns no rows, binding [args] in order. */
internal fun androidx.sqlite.SQLiteConnection.execBound(sql: String, vararg args: Any?) {
    val _stmt = prepare(sql)
    try {
        // Placeholders count from 1, hence i + 1. An Int widens to Long, and any other type binds
        // as its toString text. The statement is closed in finally even when binding or step
        // throws.
        args.forEachIndexed { i, a ->
            when (a) {
                null -> _stmt.bindNull(i + 1)
                is Int -> _stmt.bindLong(i + 1, a.toLong())
                is Long -> _stmt.bindLong(i + 1, a)
                is Double -> _stmt.bindDouble(i + 1, a)
                is Boolean -> _stmt.bindBoolean(i + 1, a)
                else -> _stmt.bindText(i + 1, a.toString())
            }
        }
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
