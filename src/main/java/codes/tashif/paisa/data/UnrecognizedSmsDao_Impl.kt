/*
 * Room DAO implementation for unrecognized_sms. The insert uses OR IGNORE against the unique
 * index. Both list and count are Flows that re-run when that table changes. The writes run in
 * write transactions through bound statements.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class UnrecognizedSmsDao_Impl(
    private val __db: RoomDatabase,
) : UnrecognizedSmsDao {
    /**
     * An id of 0 becomes NULL so SQLite assigns one. A duplicate (sender, timestamp, bodyHash) is
     * ignored and yields -1.
     */
    private val __insertAdapterOfUnrecognizedSms: EntityInsertAdapter<UnrecognizedSms> =
        object : EntityInsertAdapter<UnrecognizedSms>() {
            protected override fun createQuery(): String =
                "INSERT OR IGNORE INTO `unrecognized_sms` (`id`,`sender`,`body`,`bodyHash`,`timestamp`,`reviewed`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: UnrecognizedSms) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindText(2, entity.sender)
                statement.bindText(3, entity.body)
                statement.bindText(4, entity.bodyHash)
                statement.bindLong(5, entity.timestamp)
                statement.bindBoolean(6, entity.reviewed)
                statement.bindText(7, entity.createdAt)
            }
        }

    override fun getPending(): Flow<List<UnrecognizedSms>> = createFlow(__db, false, arrayOf("unrecognized_sms")) { _connection ->
        val _stmt = _connection.prepare("SELECT * FROM unrecognized_sms WHERE reviewed = 0 ORDER BY timestamp DESC")
        try {
            // Indexes are looked up by name in the same order as the constructor arguments below.
            val c = listOf("id", "sender", "body", "bodyHash", "timestamp", "reviewed", "createdAt").map { getColumnIndexOrThrow(_stmt, it) }
            val _result = mutableListOf<UnrecognizedSms>()
            while (_stmt.step()) {
                _result.add(
                    UnrecognizedSms(
                        _stmt.getLong(c[0]).toInt(), _stmt.getText(c[1]), _stmt.getText(c[2]), _stmt.getText(c[3]),
                        _stmt.getLong(c[4]), _stmt.getLong(c[5]) != 0L, _stmt.getText(c[6]),
                    ),
                )
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Re-emits the pending count whenever unrecognized_sms changes.
     */
    override fun getPendingCount(): Flow<Int> = createFlow(__db, false, arrayOf("unrecognized_sms"), AccountCountQuery("SELECT COUNT(*) FROM unrecognized_sms WHERE reviewed = 0"))

    override suspend fun insert(sms: UnrecognizedSms): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfUnrecognizedSms.insertAndReturnId(_connection, sms)
    }

    override suspend fun markReviewed(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE unrecognized_sms SET reviewed = 1 WHERE id = ?", id)
    }

    override suspend fun markAllReviewed(): Int = performSuspending(__db, false, true) { _connection ->
        _connection.execSQL("UPDATE unrecognized_sms SET reviewed = 1 WHERE reviewed = 0")
        // changes() reports the rows changed by the last statement on this connection. Running it
        // right after the UPDATE, inside the same transaction, ties the count to that update.
        AccountCountQuery("SELECT changes()").invoke(_connection)
    }

    override suspend fun delete(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("DELETE FROM unrecognized_sms WHERE id = ?", id)
    }
}
