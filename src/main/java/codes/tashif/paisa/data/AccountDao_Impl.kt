/*
 * Runs each AccountDao call through Room. Writes run inside a transaction via performSuspending,
 * single reads run read-only outside one, and getAllAccounts is a Flow that re-queries whenever
 * the accounts table changes. Inserts, updates and deletes go through three statement adapters
 * that share bindAccount for the sixteen column values, while the other calls hand SQL strings to
 * query objects, connection helpers or execBound. Each method is its own transaction, so
 * multi-step changes such as clearing and then setting the default account are not atomic
 * together.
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
 * Implements AccountDao with the query pieces in this package (AllAccountsQuery, AccountByIdQuery,
 * the getAccountByBank* extensions and the other *Query classes).
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class AccountDao_Impl(
    private val __db: RoomDatabase,
) : AccountDao {
    /**
     * The id placeholder is wrapped in nullif(?, 0): an Account with id 0 binds NULL and SQLite
     * assigns the next rowid, while a non-zero id is inserted as given. OR ABORT makes a clashing
     * id or syncId fail the statement.
     */
    private val __insertAdapterOfAccount: EntityInsertAdapter<Account> =
        object : EntityInsertAdapter<Account>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `accounts` (`id`,`name`,`type`,`openingBalance`,`currentBalance`,`icon`,`color`,`bankName`,`accountLast4`,`creditLimit`,`orderIndex`,`isDefault`,`balanceAnchor`,`balanceAnchorAt`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Placeholder order is exactly bindAccount's positions 1 to 16.
            protected override fun bind(statement: SQLiteStatement, entity: Account) {
                bindAccount(statement, entity)
            }
        }

    /**
     * Rewrites all sixteen columns of the row with a matching id, id itself set to the same value,
     * so fields changed elsewhere since the object was read are overwritten with the object's
     * values.
     */
    private val __updateAdapterOfAccount: EntityDeleteOrUpdateAdapter<Account> =
        object : EntityDeleteOrUpdateAdapter<Account>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `accounts` SET `id` = ?,`name` = ?,`type` = ?,`openingBalance` = ?,`currentBalance` = ?,`icon` = ?,`color` = ?,`bankName` = ?,`accountLast4` = ?,`creditLimit` = ?,`orderIndex` = ?,`isDefault` = ?,`balanceAnchor` = ?,`balanceAnchorAt` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Account) {
                bindAccount(statement, entity)
                // Position 17 is the WHERE id; positions 1 to 16 were filled by bindAccount.
                statement.bindLong(17, entity.id.toLong())
            }
        }

    /**
     * Deletes by id alone; the other fields of the passed Account play no part.
     */
    private val __deleteAdapterOfAccount: EntityDeleteOrUpdateAdapter<Account> =
        object : EntityDeleteOrUpdateAdapter<Account>() {
            protected override fun createQuery(): String = "DELETE FROM `accounts` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Account) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * Positions must follow the column lists of both the INSERT and the UPDATE queries, so adding
     * an Account field means changing all three together. Nullable fields use the OrNull binders
     * so that null becomes SQL NULL.
     */
    private fun bindAccount(statement: SQLiteStatement, entity: Account) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.type)
        statement.bindDouble(4, entity.openingBalance)
        statement.bindDouble(5, entity.currentBalance)
        statement.bindText(6, entity.icon)
        statement.bindText(7, entity.color)
        statement.bindTextOrNull(8, entity.bankName)
        statement.bindTextOrNull(9, entity.accountLast4)
        statement.bindDoubleOrNull(10, entity.creditLimit)
        statement.bindLong(11, entity.orderIndex.toLong())
        // Stored as an integer, which the isDefault = 0 and = 1 updates match against.
        statement.bindBoolean(12, entity.isDefault)
        statement.bindDouble(13, entity.balanceAnchor)
        statement.bindText(14, entity.balanceAnchorAt)
        statement.bindTextOrNull(15, entity.syncId)
        statement.bindLong(16, entity.syncStamp)
    }

    /**
     * Emits on collection and again after each change to accounts that the invalidation tracker
     * reports; a change to transactions alone does not re-emit until recomputeBalance writes
     * accounts.
     */
    override fun getAllAccounts(): Flow<List<Account>> =
        createFlow(__db, false, arrayOf("accounts"), AllAccountsQuery("SELECT * FROM accounts ORDER BY orderIndex ASC, id ASC"))

    override suspend fun getAccountById(id: Int): Account? =
        performSuspending(__db, true, false, AccountByIdQuery("SELECT * FROM accounts WHERE id = ?", id))

    override suspend fun getAccountByName(name: String): Account? =
        performSuspending(__db, true, false, AccountByNameQuery("SELECT * FROM accounts WHERE name = ? LIMIT 1", name))

    /**
     * Rows whose accountLast4 is NULL never match an = comparison; getAccountByBankWithoutLast4
     * finds those with IS NULL.
     */
    override suspend fun getAccountByBankAndLast4(bankName: String, accountLast4: String): Account? =
        performSuspending(__db, true, false) { _connection ->
            getAccountByBankAndLast4_SQLiteConnection(_connection, "SELECT * FROM accounts WHERE bankName = ? AND accountLast4 = ? LIMIT 1", bankName, accountLast4)
        }

    override suspend fun getAccountByBankName(bankName: String): Account? =
        performSuspending(__db, true, false) { _connection ->
            getAccountByBankName_SQLiteConnection(_connection, "SELECT * FROM accounts WHERE bankName = ? ORDER BY id LIMIT 1", bankName)
        }

    override suspend fun getAccountByBankWithoutLast4(bankName: String): Account? =
        performSuspending(__db, true, false) { _connection ->
            getAccountByBankWithoutLast4_SQLiteConnection(_connection, "SELECT * FROM accounts WHERE bankName = ? AND accountLast4 IS NULL ORDER BY id LIMIT 1", bankName)
        }

    override suspend fun getAccountCount(): Int =
        performSuspending(__db, true, false, AccountCountQuery("SELECT COUNT(*) FROM accounts"))

    /**
     * Returns the rowid of the new row, which is the assigned id when the Account's id was 0.
     */
    override suspend fun insertAccount(account: Account): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAccount.insertAndReturnId(_connection, account)
    }

    override suspend fun updateAccount(account: Account): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfAccount.handle(_connection, account)
    }

    override suspend fun deleteAccount(account: Account): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfAccount.handle(_connection, account)
    }

    override suspend fun deleteTransactionsForAccount(accountId: Int): Unit = performSuspending(__db, false, true) { _connection ->
        DeleteTransactionsForAccount_deleteTransactionsForAccount_SQLiteConnection(_connection, "DELETE FROM transactions WHERE accountId = ?", accountId)
    }

    override suspend fun clearDefaultAccount(): Unit = performSuspending(__db, false, true) { _connection ->
        ClearDefaultAccount_clearDefaultAccount_SQLiteConnection(_connection, "UPDATE accounts SET isDefault = 0")
    }

    override suspend fun markDefaultAccount(id: Int): Unit =
        performSuspending(__db, false, true, MarkDefaultAccountQuery("UPDATE accounts SET isDefault = 1 WHERE id = ?", id))

    /**
     * Arguments are given in placeholder order, index before id, not in the method's parameter
     * order.
     */
    override suspend fun setAccountOrder(id: Int, index: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE accounts SET orderIndex = ? WHERE id = ?", index, id)
    }

    override suspend fun renameAccount(id: Int, name: String): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE accounts SET name = ? WHERE id = ?", name, id)
    }

    override suspend fun recomputeBalance(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound(
            "UPDATE accounts SET currentBalance = balanceAnchor + COALESCE((SELECT SUM(CASE WHEN t.type = 'income' " +
                "THEN t.amount ELSE -t.amount END) FROM transactions t WHERE t.accountId = accounts.id AND t.isDeleted = 0 " +
                "AND t.transactionDate > accounts.balanceAnchorAt), 0) WHERE id = ?",
            id,
        )
    }

    override suspend fun getNewestTransactionDate(accountId: Int): String? = performSuspending(
        __db, true, false,
        NewestTransactionDateQuery("SELECT MAX(transactionDate) FROM transactions WHERE accountId = ? AND isDeleted = 0", accountId),
    )

    /**
     * Writes only the two anchor columns; currentBalance stays as it was until recomputeBalance
     * runs.
     */
    override suspend fun setBalanceAnchor(id: Int, balance: Double, at: String): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE accounts SET balanceAnchor = ?, balanceAnchorAt = ? WHERE id = ?", balance, at, id)
    }

    /**
     * Builds one placeholder per id and binds targetId first: ids [3, 7] with target 2 give "IN
     * (?,?)" bound to 2, 3, 7.
     */
    override suspend fun reassignTransactions(ids: List<Int>, targetId: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE transactions SET accountId = ? WHERE accountId IN (${ids.joinToString(",") { "?" }})", targetId, *ids.toTypedArray())
    }

    /**
     * Same placeholder building and binding order as reassignTransactions.
     */
    override suspend fun reassignRecurringTransactions(ids: List<Int>, targetId: Int): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("UPDATE recurring_transactions SET accountId = ? WHERE accountId IN (${ids.joinToString(",") { "?" }})", targetId, *ids.toTypedArray())
    }
}
