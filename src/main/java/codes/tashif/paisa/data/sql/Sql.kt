package codes.tashif.paisa.data.sql

import androidx.room3.PooledConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * A thin imperative query layer over raw SQL.
 *
 * Every query is plain SQL prepared on either an [SQLiteConnection] or a Room 3
 * [PooledConnection], with arguments bound positionally and rows read into [SqlRow]s.
 * All operations are `suspend` because statements are prepared and stepped inside
 * suspending blocks.
 */
class Sql private constructor(private val source: StatementSource) {

    /** Executes a parameterless/parameterized statement, e.g. DDL or DML. */
    suspend fun exec(sql: String, vararg args: Any?) {
        source.use(sql) { statement ->
            statement.bindAll(args)
            // Stepping until false runs the statement to completion, even if it returns rows.
            while (statement.stepNow()) { /* drain */ }
        }
    }

    /** Runs a query and maps every row into a [SqlRow]. */
    suspend fun rows(sql: String, vararg args: Any?): List<SqlRow> =
        source.use(sql) { statement ->
            statement.bindAll(args)
            val result = mutableListOf<SqlRow>()
            var names: List<String>? = null
            while (statement.stepNow()) {
                // Column names are read once, on the first row; an empty result never reads them.
                val n = names ?: statement.getColumnNames().also { names = it }
                result.add(SqlRow(n, List(n.size) { idx -> statement.valueAt(idx) }))
            }
            result
        }

    /** Returns the first row of a query, or null if empty. */
    suspend fun first(sql: String, vararg args: Any?): SqlRow? = rows(sql, *args).firstOrNull()

    /** Single-value helpers over the first row/column. */
    suspend fun long(sql: String, vararg args: Any?): Long? =
        first(sql, *args)?.takeUnless { it.isNull(0) }?.getLong(0)

    suspend fun double(sql: String, vararg args: Any?): Double? =
        first(sql, *args)?.takeUnless { it.isNull(0) }?.getDouble(0)

    suspend fun string(sql: String, vararg args: Any?): String? =
        first(sql, *args)?.takeUnless { it.isNull(0) }?.getString(0)

    /**
     * Inserts a row built from [values] and returns its rowid, or `-1` when a conflict
     * resolution (e.g. `IGNORE`) left no row changed. Values are bound positionally in the
     * iteration order of [values].
     */
    suspend fun insert(table: String, values: Map<String, Any?>, conflict: String = "ABORT"): Long {
        // Keys and values come from the same map, so column names and bound values line up, e.g.
        // {name, amt} gives (`name`, `amt`) VALUES (?, ?).
        val cols = values.keys.toList()
        val names = cols.joinToString { "`$it`" }
        val slots = cols.joinToString { "?" }
        exec(
            "INSERT OR $conflict INTO `$table` ($names) VALUES ($slots)",
            *values.values.toTypedArray(),
        )
        // changes() and last_insert_rowid() describe the latest statement on this same connection,
        // so this must run right after the INSERT. A skipped insert leaves last_insert_rowid() at
        // an earlier row's id, so changes() == 0 is what yields -1.
        val row = first("SELECT changes(), last_insert_rowid()")!!
        return if (row.getLong(0) == 0L) -1L else row.getLong(1)
    }

    /** Updates [where] (a SQL fragment after `WHERE`) applying [values] positionally before [whereArgs]. */
    suspend fun update(
        table: String,
        values: Map<String, Any?>,
        where: String,
        vararg whereArgs: Any?,
        conflict: String = "ABORT",
    ) {
        val set = values.keys.joinToString { "`$it` = ?" }
        // SET placeholders precede the WHERE ones, so values bind first: values {a, b} with "id =
        // ?" binds a, b, id.
        exec(
            "UPDATE OR $conflict `$table` SET $set WHERE $where",
            *(values.values.toList() + whereArgs.toList()).toTypedArray(),
        )
    }

    /** The schema version (`PRAGMA user_version`), or 0 when absent. */
    suspend fun userVersion(): Int = long("PRAGMA user_version")?.toInt() ?: 0

    /**
     * Lets both connection kinds share the same query code.
     */
    private interface StatementSource {
        suspend fun <R> use(sql: String, block: suspend (SQLiteStatement) -> R): R
    }

    companion object {
        /**
         * Bridges an [SQLiteConnection] to a statement source that prepares a statement
         * per call and closes it afterwards.
         */
        fun of(connection: SQLiteConnection): Sql = Sql(object : StatementSource {
            override suspend fun <R> use(sql: String, block: suspend (SQLiteStatement) -> R): R {
                val statement = connection.prepareNow(sql)
                // The statement is closed even when the block throws.
                try {
                    return block(statement)
                } finally {
                    statement.close()
                }
            }
        })

        /** Bridges a Room [PooledConnection] to a statement source. */
        fun of(connection: PooledConnection): Sql = Sql(object : StatementSource {
            override suspend fun <R> use(sql: String, block: suspend (SQLiteStatement) -> R): R =
                connection.usePrepared(sql) { statement -> block(statement) }
        })
    }
}
