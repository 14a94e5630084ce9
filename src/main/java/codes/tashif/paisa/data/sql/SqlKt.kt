/*
 * Moves values between Kotlin and SQLite statements: bindAll writes parameters and valueAt reads
 * one column of the current row. sqlTransaction and sqlRead wrap a Room connection in Sql, pass it
 * to a suspending block and return that block's result.
 */
package codes.tashif.paisa.data.sql

import androidx.room3.RoomDatabase
import androidx.room3.useReaderConnection
import androidx.room3.withWriteTransaction
import androidx.sqlite.SQLiteStatement

/** Bind positional args by type; anything unrecognised is bound as text. */
internal fun SQLiteStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, a ->
        val n = i + 1
        when (a) {
            null -> bindNull(n)
            is Long -> bindLong(n, a)
            is Int -> bindLong(n, a.toLong())
            is Boolean -> bindLong(n, if (a) 1L else 0L)
            is Double -> bindDouble(n, a)
            is Float -> bindDouble(n, a.toDouble())
            is ByteArray -> bindBlob(n, a)
            else -> bindText(n, a.toString())
        }
    }
}

/** Read the current row column-by-column using the cursor's own type: integers are
 *  read as integers, reals as reals. Column types: 1 integer, 2 float, 4 blob, 5 null;
 *  anything else is read as text. */
internal fun SQLiteStatement.valueAt(i: Int): Any? = when (getColumnType(i)) {
    // SQLite reports text as type 3, which goes to the else branch.
    1 -> getLong(i)
    2 -> getDouble(i)
    4 -> getBlob(i)
    5 -> null
    else -> getText(i)
}

/** Run [block] inside a write transaction; the [Sql] is both its receiver and its argument. */
suspend fun <R> RoomDatabase.sqlTransaction(block: suspend Sql.(Sql) -> R): R =
    withWriteTransaction { Sql.of(this).let { it.block(it) } }

/** Run [block] on a reader connection. */
suspend fun <R> RoomDatabase.sqlRead(block: suspend Sql.(Sql) -> R): R =
    useReaderConnection { connection -> Sql.of(connection).let { it.block(it) } }

@JvmName("sqlTransactionIn")
suspend fun <R> sqlTransaction(db: RoomDatabase, block: suspend Sql.(Sql) -> R): R = db.sqlTransaction(block)

@JvmName("sqlReadIn")
suspend fun <R> sqlRead(db: RoomDatabase, block: suspend Sql.(Sql) -> R): R = db.sqlRead(block)
