/*
 * Runs the debt queries over debt_people and debt_entries. Reads pass SQL text and the connection
 * to query functions in this package. Writes go through adapters that bind entity fields by
 * position. Observed lists are flows that re-run when a named table changes, and one-off calls run
 * inside performSuspending. Most reads skip rows whose syncStamp equals Tombstone.STAMP, but
 * getPerson and getEntry fetch by id without that filter.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Implements DebtDao with the query functions in this package (getPeopleWithBalances, getPerson,
 * getEntries, …) and DebtPersonUpdateAdapter.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class DebtDao_Impl(
    private val __db: RoomDatabase,
) : DebtDao {
    /**
     * nullif(?, 0) turns an id of 0 into NULL, so a new person gets a generated id. With OR
     * REPLACE, a nonzero id already present, or a duplicate non-null syncId, deletes the clashing
     * row and inserts this one in its place.
     */
    private val __insertAdapterOfDebtPerson: EntityInsertAdapter<DebtPerson> =
        object : EntityInsertAdapter<DebtPerson>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `debt_people` (`id`,`name`,`createdAt`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: DebtPerson) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindText(2, entity.name)
                statement.bindText(3, entity.createdAt)
                statement.bindTextOrNull(4, entity.syncId)
                statement.bindLong(5, entity.syncStamp)
            }
        }

    /**
     * Follows the same nullif and OR REPLACE rule as the person adapter, and bindEntry fills all
     * nine placeholders in column order.
     */
    private val __insertAdapterOfDebtEntry: EntityInsertAdapter<DebtEntry> =
        object : EntityInsertAdapter<DebtEntry>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `debt_entries` (`id`,`personId`,`amount`,`note`,`entryDate`,`transactionSyncId`,`createdAt`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: DebtEntry) {
                bindEntry(statement, entity)
            }
        }

    private val __updateAdapterOfDebtPerson: EntityDeleteOrUpdateAdapter<DebtPerson> = DebtPersonUpdateAdapter()

    private val __updateAdapterOfDebtEntry: EntityDeleteOrUpdateAdapter<DebtEntry> =
        object : EntityDeleteOrUpdateAdapter<DebtEntry>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `debt_entries` SET `id` = ?,`personId` = ?,`amount` = ?,`note` = ?,`entryDate` = ?,`transactionSyncId` = ?,`createdAt` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            // bindEntry fills placeholders 1 to 9 for the SET list, and 10 is the WHERE id, so an
            // entry with id 7 binds 7 at positions 1 and 10. OR ABORT makes a unique clash fail
            // the statement instead of replacing rows.
            protected override fun bind(statement: SQLiteStatement, entity: DebtEntry) {
                bindEntry(statement, entity)
                statement.bindLong(10, entity.id.toLong())
            }
        }

    private val __deleteAdapterOfDebtPerson: EntityDeleteOrUpdateAdapter<DebtPerson> =
        object : EntityDeleteOrUpdateAdapter<DebtPerson>() {
            protected override fun createQuery(): String = "DELETE FROM `debt_people` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: DebtPerson) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * Positions follow the column lists of both the insert and the update query, so reordering
     * either list means changing these indexes. A null transactionSyncId or syncId binds SQL NULL.
     */
    private fun bindEntry(statement: SQLiteStatement, entity: DebtEntry) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.personId.toLong())
        statement.bindDouble(3, entity.amount)
        statement.bindText(4, entity.note)
        statement.bindText(5, entity.entryDate)
        statement.bindTextOrNull(6, entity.transactionSyncId)
        statement.bindText(7, entity.createdAt)
        statement.bindTextOrNull(8, entity.syncId)
        statement.bindLong(9, entity.syncStamp)
    }

    /**
     * The tombstone check on entries sits in the ON clause, so a person with no live entries still
     * gets one row, with balance 0 from COALESCE. The same check in WHERE would drop that person.
     * Example: entries 500 and -200 plus a tombstoned 100 give 300.
     */
    override fun getPeopleWithBalances(): Flow<List<DebtPersonBalance>> =
        createFlow(__db, false, arrayOf("debt_people", "debt_entries")) { _connection ->
            codes.tashif.paisa.data.getPeopleWithBalances(
                _connection,
                "SELECT p.*, COALESCE(SUM(e.amount), 0) as balance FROM debt_people p LEFT JOIN debt_entries e ON e.personId = p.id AND e.syncStamp != ${Tombstone.STAMP} " +
                    "WHERE p.syncStamp != ${Tombstone.STAMP} GROUP BY p.id ORDER BY p.createdAt DESC",
            )
        }

    /**
     * Looks up by id without the tombstone filter, so a tombstoned person is still returned and
     * callers must read syncStamp to tell. Returns null when no row has this id.
     */
    override suspend fun getPerson(id: Int): DebtPerson? = performSuspending(__db, true, false) { _connection ->
        codes.tashif.paisa.data.getPerson(_connection, "SELECT * FROM debt_people WHERE id = ?", id)
    }

    override suspend fun getPersonByName(name: String): DebtPerson? = performSuspending(__db, true, false) { _connection ->
        codes.tashif.paisa.data.getPersonByName(_connection, "SELECT * FROM debt_people WHERE name = ? AND syncStamp != ${Tombstone.STAMP} LIMIT 1", name)
    }

    /**
     * Lists newest entryDate first. Since only the table is watched, the flow re-runs on any
     * change to debt_entries, including other people's rows.
     */
    override fun getEntries(personId: Int): Flow<List<DebtEntry>> = createFlow(__db, false, arrayOf("debt_entries")) { _connection ->
        codes.tashif.paisa.data.getEntries(_connection, "SELECT * FROM debt_entries WHERE personId = ? AND syncStamp != ${Tombstone.STAMP} ORDER BY entryDate DESC", personId)
    }

    override suspend fun getEntry(id: Int): DebtEntry? = performSuspending(__db, true, false) { _connection ->
        codes.tashif.paisa.data.getEntry(_connection, "SELECT * FROM debt_entries WHERE id = ?", id)
    }

    /**
     * COALESCE makes a person with no live entries read 0.0 rather than NULL.
     */
    override suspend fun getBalance(personId: Int): Double = performSuspending(__db, true, false) { _connection ->
        codes.tashif.paisa.data.getBalance(_connection, "SELECT COALESCE(SUM(amount), 0) FROM debt_entries WHERE personId = ? AND syncStamp != ${Tombstone.STAMP}", personId)
    }

    /**
     * Returns the row id produced by the insert.
     */
    override suspend fun insertPerson(person: DebtPerson): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDebtPerson.insertAndReturnId(_connection, person)
    }

    override suspend fun insertEntry(entry: DebtEntry): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDebtEntry.insertAndReturnId(_connection, entry)
    }

    override suspend fun updatePerson(person: DebtPerson): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfDebtPerson.handle(_connection, person)
    }

    override suspend fun updateEntry(entry: DebtEntry): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfDebtEntry.handle(_connection, entry)
    }

    override suspend fun deletePerson(person: DebtPerson): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfDebtPerson.handle(_connection, person)
    }

    /**
     * A plain DELETE removes the row outright, and syncStamp is not set to Tombstone.STAMP.
     */
    override suspend fun deleteEntry(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
        codes.tashif.paisa.data.deleteEntry(_connection, "DELETE FROM debt_entries WHERE id = ?", id)
    }

    override suspend fun deleteEntriesForTransaction(transactionSyncId: String): Unit = performSuspending(__db, false, true) { _connection ->
        codes.tashif.paisa.data.deleteEntriesForTransaction(_connection, "DELETE FROM debt_entries WHERE transactionSyncId = ?", transactionSyncId)
    }

    /**
     * INNER JOIN drops entries that have no matching person row. Only the entry's own stamp is
     * checked, so a tombstoned person's live entries still appear, with that person's name as
     * personName.
     */
    override fun observeEntriesForTransaction(transactionSyncId: String): Flow<List<DebtEntryWithPerson>> =
        createFlow(__db, false, arrayOf("debt_entries", "debt_people")) { _connection ->
            codes.tashif.paisa.data.observeEntriesForTransaction(
                _connection,
                "SELECT e.*, p.name as personName FROM debt_entries e INNER JOIN debt_people p ON e.personId = p.id WHERE e.transactionSyncId = ? AND e.syncStamp != ${Tombstone.STAMP}",
                transactionSyncId,
            )
        }

    /**
     * Returns an empty list when no live entry carries this transactionSyncId.
     */
    override suspend fun getEntriesForTransaction(transactionSyncId: String): List<DebtEntry> = performSuspending(__db, true, false) { _connection ->
        codes.tashif.paisa.data.getEntriesForTransaction(_connection, "SELECT * FROM debt_entries WHERE transactionSyncId = ? AND syncStamp != ${Tombstone.STAMP}", transactionSyncId)
    }
}
