/*
 * Room DAO implementation for transactions. Insert and update share one binder that fills the 24
 * columns in a fixed order. Every read maps rows by looking up column indexes by name in
 * TRANSACTION_COLUMNS order. The list queries are Flows that re-run when the transactions,
 * categories or accounts tables change. Reads run read-only outside a transaction, and writes run
 * in a write transaction.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Implements TransactionDao; the single-row reads are readRawTransactionById, readTransactionByHash
 * and readLatestWithBalance.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class TransactionDao_Impl(
    private val __db: RoomDatabase,
) : TransactionDao {
    /**
     * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. With INSERT OR
     * IGNORE, a unique-key clash yields -1 from insertAndReturnId instead of an exception.
     */
    private val __insertAdapterOfTransaction: EntityInsertAdapter<Transaction> =
        object : EntityInsertAdapter<Transaction>() {
            protected override fun createQuery(): String =
                "INSERT OR IGNORE INTO `transactions` (`id`,`amount`,`type`,`categoryId`,`accountId`,`note`,`transactionDate`,`createdAt`,`updatedAt`,`attachmentPath`,`tags`,`merchantName`,`bankName`,`smsBody`,`smsSender`,`accountNumber`,`balanceAfter`,`transactionHash`,`source`,`currency`,`reference`,`isDeleted`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
                bindTransaction(statement, entity)
            }
        }

    /**
     * OR ABORT makes a constraint clash throw and undo this statement. If no row has the id,
     * nothing changes.
     */
    private val __updateAdapterOfTransaction: EntityDeleteOrUpdateAdapter<Transaction> =
        object : EntityDeleteOrUpdateAdapter<Transaction>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `transactions` SET `id` = ?,`amount` = ?,`type` = ?,`categoryId` = ?,`accountId` = ?,`note` = ?,`transactionDate` = ?,`createdAt` = ?,`updatedAt` = ?,`attachmentPath` = ?,`tags` = ?,`merchantName` = ?,`bankName` = ?,`smsBody` = ?,`smsSender` = ?,`accountNumber` = ?,`balanceAfter` = ?,`transactionHash` = ?,`source` = ?,`currency` = ?,`reference` = ?,`isDeleted` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
                bindTransaction(statement, entity)
                // Parameters 1..24 are the SET values, and parameter 25 is the WHERE id.
                statement.bindLong(25, entity.id.toLong())
            }
        }

    /**
     * Only the id of the passed entity matters.
     */
    private val __deleteAdapterOfTransaction: EntityDeleteOrUpdateAdapter<Transaction> =
        object : EntityDeleteOrUpdateAdapter<Transaction>() {
            protected override fun createQuery(): String = "DELETE FROM `transactions` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * The binding order must match the column order in both the INSERT and the UPDATE strings, or
     * values land in the wrong columns. The nullable fields use the OrNull binders so they store
     * SQL NULL.
     */
    private fun bindTransaction(statement: SQLiteStatement, entity: Transaction) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindDouble(2, entity.amount)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.categoryId.toLong())
        statement.bindLong(5, entity.accountId.toLong())
        statement.bindText(6, entity.note)
        statement.bindText(7, entity.transactionDate)
        statement.bindText(8, entity.createdAt)
        statement.bindText(9, entity.updatedAt)
        statement.bindTextOrNull(10, entity.attachmentPath)
        statement.bindText(11, entity.tags)
        statement.bindTextOrNull(12, entity.merchantName)
        statement.bindTextOrNull(13, entity.bankName)
        statement.bindTextOrNull(14, entity.smsBody)
        statement.bindTextOrNull(15, entity.smsSender)
        statement.bindTextOrNull(16, entity.accountNumber)
        statement.bindDoubleOrNull(17, entity.balanceAfter)
        statement.bindTextOrNull(18, entity.transactionHash)
        statement.bindText(19, entity.source)
        statement.bindText(20, entity.currency)
        statement.bindTextOrNull(21, entity.reference)
        // The boolean is stored as an integer, and readTransaction reads it back as getLong != 0.
        statement.bindBoolean(22, entity.isDeleted)
        statement.bindTextOrNull(23, entity.syncId)
        statement.bindLong(24, entity.syncStamp)
    }

    /**
     * The Flow re-runs the query whenever any of the three listed tables changes.
     */
    override fun getAllTransactions(): Flow<List<TransactionWithDetails>> =
        createFlow(__db, false, arrayOf("transactions", "categories", "accounts")) { _connection ->
            readDetails(_connection, "$DETAILS_SQL WHERE t.isDeleted = 0 ORDER BY t.transactionDate DESC, t.id DESC")
        }

    override fun getTransactionsForAccount(accountId: Int): Flow<List<TransactionWithDetails>> =
        createFlow(__db, false, arrayOf("transactions", "categories", "accounts")) { _connection ->
            readDetails(_connection, "$DETAILS_SQL WHERE t.isDeleted = 0 AND t.accountId = ? ORDER BY t.transactionDate DESC, t.id DESC", accountId.toLong())
        }

    /**
     * Returns null when no row has the id, or when the joins drop it.
     */
    override suspend fun getTransactionById(id: Int): TransactionWithDetails? = performSuspending(__db, true, false) { _connection ->
        readDetails(_connection, "$DETAILS_SQL WHERE t.id = ?", id.toLong()).firstOrNull()
    }

    override suspend fun getRawTransactionById(id: Int): Transaction? = performSuspending(__db, true, false) { _connection ->
        readRawTransactionById(_connection, "SELECT * FROM transactions WHERE id = ?", id)
    }

    override suspend fun getTransactionByHash(hash: String): Transaction? = performSuspending(__db, true, false) { _connection ->
        readTransactionByHash(_connection, "SELECT * FROM transactions WHERE transactionHash = ? LIMIT 1", hash)
    }

    /**
     * Runs read-only outside a transaction, like the other single-shot reads here.
     */
    override suspend fun findSimilarTransactions(type: String, minAmount: Double, maxAmount: Double, fromDate: String, toDate: String): List<Transaction> =
        performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(
                "SELECT * FROM transactions WHERE isDeleted = 0 AND type = ? AND amount BETWEEN ? AND ? " +
                    "AND substr(transactionDate, 1, 10) BETWEEN ? AND ?",
            )
            // The finally block closes the statement even if binding or stepping throws.
            try {
                _stmt.bindText(1, type)
                _stmt.bindDouble(2, minAmount)
                _stmt.bindDouble(3, maxAmount)
                _stmt.bindText(4, fromDate)
                _stmt.bindText(5, toDate)
                // Column indexes are resolved once before stepping, and a missing column throws.
                val _columns = transactionColumns(_stmt)
                val _result = mutableListOf<Transaction>()
                while (_stmt.step()) _result.add(readTransaction(_stmt, _columns))
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Runs in a write transaction.
     */
    override suspend fun insertTransaction(transaction: Transaction): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfTransaction.insertAndReturnId(_connection, transaction)
    }

    override suspend fun updateTransaction(transaction: Transaction): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfTransaction.handle(_connection, transaction)
    }

    override suspend fun deleteTransaction(transaction: Transaction): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfTransaction.handle(_connection, transaction)
    }

    /**
     * Sets the flag and the caller-supplied updatedAt in one statement, leaving the row in place.
     */
    override suspend fun softDeleteTransaction(id: Int, updatedAt: String): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE transactions SET isDeleted = 1, updatedAt = ? WHERE id = ?", updatedAt, id)
    }

    override suspend fun getTransactionCountForAccount(accountId: Int): Int = performSuspending(__db, true, false) { _connection ->
        val _stmt = _connection.prepare("SELECT COUNT(*) FROM transactions WHERE accountId = ?")
        try {
            _stmt.bindLong(1, accountId.toLong())
            // COUNT(*) always yields one row. The 0 fallback only covers a step that returns no
            // row.
            if (_stmt.step()) _stmt.getLong(0).toInt() else 0
        } finally {
            _stmt.close()
        }
    }

    override suspend fun getLatestWithBalance(accountId: Int): Transaction? = performSuspending(__db, true, false) { _connection ->
        readLatestWithBalance(
            _connection,
            "SELECT * FROM transactions WHERE accountId = ? AND balanceAfter IS NOT NULL AND isDeleted = 0 ORDER BY transactionDate DESC, id DESC LIMIT 1",
            accountId,
        )
    }

    override suspend fun getIdBySyncId(syncId: String): Int? = performSuspending(__db, true, false) { _connection ->
        val _stmt = _connection.prepare("SELECT id FROM transactions WHERE syncId = ?")
        try {
            _stmt.bindText(1, syncId)
            // Gives null when there is no match or the id is NULL. If several rows share the
            // syncId, only the first one stepped is used.
            if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() else null
        } finally {
            _stmt.close()
        }
    }

    /**
     * Maps each name in TRANSACTION_COLUMNS to its index in the result, throwing if a name is
     * absent.
     */
    private fun transactionColumns(_stmt: SQLiteStatement): IntArray = TRANSACTION_COLUMNS.map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()

    /** Maps the current row, with [c] the column indexes in [TRANSACTION_COLUMNS] order. */
    private fun readTransaction(_stmt: SQLiteStatement, c: IntArray): Transaction {
        // Reads a nullable text column by its position in TRANSACTION_COLUMNS.
        fun text(i: Int): String? = if (_stmt.isNull(c[i])) null else _stmt.getText(c[i])
        // Arguments are positional, so their order must follow TRANSACTION_COLUMNS and the
        // Transaction constructor. Index 16 (balanceAfter) is read as a nullable double, and index
        // 21 (isDeleted) is read from an integer.
        return Transaction(
            _stmt.getLong(c[0]).toInt(), _stmt.getDouble(c[1]), _stmt.getText(c[2]), _stmt.getLong(c[3]).toInt(),
            _stmt.getLong(c[4]).toInt(), _stmt.getText(c[5]), _stmt.getText(c[6]), _stmt.getText(c[7]), _stmt.getText(c[8]),
            text(9), _stmt.getText(c[10]), text(11), text(12), text(13), text(14), text(15),
            if (_stmt.isNull(c[16])) null else _stmt.getDouble(c[16]), text(17), _stmt.getText(c[18]), _stmt.getText(c[19]),
            text(20), _stmt.getLong(c[21]) != 0L, text(22), _stmt.getLong(c[23]),
        )
    }

    /**
     * Only Long parameters can be bound here, at positions 1 onward. The text-parameter queries
     * therefore prepare their own statements.
     */
    private fun readDetails(_connection: SQLiteConnection, sql: String, vararg args: Long): List<TransactionWithDetails> {
        val _stmt = _connection.prepare(sql)
        try {
            args.forEachIndexed { i, a -> _stmt.bindLong(i + 1, a) }
            val _columns = transactionColumns(_stmt)
            // These are the aliases DETAILS_SQL gives the joined category and account columns.
            val _extra = listOf("categoryName", "categoryIcon", "categoryColor", "accountName", "accountIcon")
                .map { getColumnIndexOrThrow(_stmt, it) }
            val _result = mutableListOf<TransactionWithDetails>()
            while (_stmt.step()) {
                val t = readTransaction(_stmt, _columns)
                _result.add(
                    TransactionWithDetails(
                        t.id, t.amount, t.type, t.categoryId, t.accountId, t.note, t.transactionDate, t.createdAt, t.updatedAt,
                        t.attachmentPath, t.tags, t.merchantName, t.bankName, t.smsBody, t.smsSender, t.accountNumber,
                        t.balanceAfter, t.transactionHash, t.source, t.currency, t.reference, t.isDeleted, t.syncId, t.syncStamp,
                        _stmt.getText(_extra[0]), _stmt.getText(_extra[1]), _stmt.getText(_extra[2]),
                        _stmt.getText(_extra[3]), _stmt.getText(_extra[4]),
                    ),
                )
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    companion object {
        const val DETAILS_SQL = "SELECT t.*, c.name AS categoryName, c.icon AS categoryIcon, c.color AS categoryColor, " +
            "a.name AS accountName, a.icon AS accountIcon FROM transactions t " +
            "INNER JOIN categories c ON c.id = t.categoryId INNER JOIN accounts a ON a.id = t.accountId"

        /**
         * The column order here is the index order that readTransaction relies on.
         */
        private val TRANSACTION_COLUMNS = listOf(
            "id", "amount", "type", "categoryId", "accountId", "note", "transactionDate", "createdAt", "updatedAt",
            "attachmentPath", "tags", "merchantName", "bankName", "smsBody", "smsSender", "accountNumber", "balanceAfter",
            "transactionHash", "source", "currency", "reference", "isDeleted", "syncId", "syncStamp",
        )
    }
}
