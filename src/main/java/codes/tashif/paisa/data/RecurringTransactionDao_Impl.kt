/*
 * Runs the recurring-rule queries. Writes go through adapters whose SQL lists every column, and
 * they share bindRule for positions 1 to 11. Reads pass SQL text and the connection to
 * getEnabledRecurringTransactions or getRecurringTransactionById. The full list is a flow that
 * re-runs when recurring_transactions changes, and the other calls run once inside
 * performSuspending.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/** Implements RecurringTransactionDao; rows are read by getEnabledRecurringTransactions and getRecurringTransactionById. */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class RecurringTransactionDao_Impl(
    private val __db: RoomDatabase,
) : RecurringTransactionDao {
    private val __insertAdapterOfRecurringTransaction: EntityInsertAdapter<RecurringTransaction> =
        object : EntityInsertAdapter<RecurringTransaction>() {
            // nullif(?, 0) makes an id of 0 insert as NULL, so SQLite assigns the next id. A
            // nonzero id already in use, or a duplicate non-null syncId, aborts the insert.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `recurring_transactions` (`id`,`amount`,`type`,`categoryId`,`accountId`,`note`,`frequency`,`nextExecutionDate`,`enabled`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: RecurringTransaction) {
                bindRule(statement, entity)
            }
        }

    private val __updateAdapterOfRecurringTransaction: EntityDeleteOrUpdateAdapter<RecurringTransaction> =
        object : EntityDeleteOrUpdateAdapter<RecurringTransaction>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `recurring_transactions` SET `id` = ?,`amount` = ?,`type` = ?,`categoryId` = ?,`accountId` = ?,`note` = ?,`frequency` = ?,`nextExecutionDate` = ?,`enabled` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            // Placeholders 1 to 11 are the SET list and 12 is the WHERE id. A rule with id 5 binds
            // 5 at both 1 and 12, so the id stays the same. If no row has that id, nothing is
            // updated.
            protected override fun bind(statement: SQLiteStatement, entity: RecurringTransaction) {
                bindRule(statement, entity)
                statement.bindLong(12, entity.id.toLong())
            }
        }

    private val __deleteAdapterOfRecurringTransaction: EntityDeleteOrUpdateAdapter<RecurringTransaction> =
        object : EntityDeleteOrUpdateAdapter<RecurringTransaction>() {
            protected override fun createQuery(): String = "DELETE FROM `recurring_transactions` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: RecurringTransaction) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * enabled is stored as 1 or 0 through bindBoolean, which is what the enabled = 1 filter reads.
     * A null syncId binds SQL NULL.
     */
    private fun bindRule(statement: SQLiteStatement, entity: RecurringTransaction) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindDouble(2, entity.amount)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.categoryId.toLong())
        statement.bindLong(5, entity.accountId.toLong())
        statement.bindText(6, entity.note)
        statement.bindText(7, entity.frequency)
        statement.bindText(8, entity.nextExecutionDate)
        statement.bindBoolean(9, entity.enabled)
        statement.bindTextOrNull(10, entity.syncId)
        statement.bindLong(11, entity.syncStamp)
    }

    /**
     * The SQL here has no enabled filter, so this flow lists disabled rules as well, whatever the
     * name of the function it is passed to.
     */
    override fun getAllRecurringTransactions(): Flow<List<RecurringTransaction>> =
        createFlow(__db, false, arrayOf("recurring_transactions")) { _connection ->
            getEnabledRecurringTransactions(_connection, "SELECT * FROM recurring_transactions ORDER BY nextExecutionDate ASC, id ASC")
        }

    /**
     * A one-off read that returns an empty list when no rule is enabled.
     */
    override suspend fun getEnabledRecurringTransactions(): List<RecurringTransaction> = performSuspending(__db, true, false) { _connection ->
        getEnabledRecurringTransactions(_connection, "SELECT * FROM recurring_transactions WHERE enabled = 1 ORDER BY nextExecutionDate ASC, id ASC")
    }

    override suspend fun getRecurringTransactionById(id: Int): RecurringTransaction? = performSuspending(__db, true, false) { _connection ->
        getRecurringTransactionById(_connection, "SELECT * FROM recurring_transactions WHERE id = ?", id)
    }

    /**
     * Returns the row id of the inserted rule.
     */
    override suspend fun insertRecurringTransaction(rule: RecurringTransaction): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRecurringTransaction.insertAndReturnId(_connection, rule)
    }

    override suspend fun updateRecurringTransaction(rule: RecurringTransaction): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfRecurringTransaction.handle(_connection, rule)
    }

    /**
     * Deletes by id only, and the rule's other fields are ignored.
     */
    override suspend fun deleteRecurringTransaction(rule: RecurringTransaction): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfRecurringTransaction.handle(_connection, rule)
    }
}
