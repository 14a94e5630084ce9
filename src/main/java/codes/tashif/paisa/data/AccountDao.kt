/*
 * Declares the account reads and writes that Room runs, plus a few writes that reach into
 * transactions and recurring_transactions by accountId. Reads return one row or null, a count, the
 * newest date, or a live Flow of all accounts; every other call is a suspend write. currentBalance
 * is a stored column, so any change to an anchor or to an account's transactions leaves it stale
 * until recomputeBalance runs for that account.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    /**
     * Sorted by orderIndex, with id breaking ties, so accounts that share an index still come out
     * in a fixed order.
     */
    @Query("SELECT * FROM accounts ORDER BY orderIndex ASC, id ASC")
    fun getAllAccounts(): Flow<List<Account>>

    @Query("SELECT * FROM accounts WHERE id = :id")
    suspend fun getAccountById(id: Int): Account?

    @Query("SELECT * FROM accounts WHERE name = :name LIMIT 1")
    suspend fun getAccountByName(name: String): Account?

    @Query("SELECT * FROM accounts WHERE bankName = :bankName AND accountLast4 = :accountLast4 LIMIT 1")
    suspend fun getAccountByBankAndLast4(bankName: String, accountLast4: String): Account?

    @Query("SELECT * FROM accounts WHERE bankName = :bankName ORDER BY id LIMIT 1")
    suspend fun getAccountByBankName(bankName: String): Account?

    @Query("SELECT * FROM accounts WHERE bankName = :bankName AND accountLast4 IS NULL ORDER BY id LIMIT 1")
    suspend fun getAccountByBankWithoutLast4(bankName: String): Account?

    @Query("SELECT COUNT(*) FROM accounts")
    suspend fun getAccountCount(): Int

    /**
     * Returns the new row id; an id of 0 lets the database assign one.
     */
    @Insert
    suspend fun insertAccount(account: Account): Long

    @Update
    suspend fun updateAccount(account: Account)

    @Delete
    suspend fun deleteAccount(account: Account)

    /**
     * Removes every transaction of the account, soft-deleted ones included; the accounts row
     * itself stays until deleteAccount.
     */
    @Query("DELETE FROM transactions WHERE accountId = :accountId")
    suspend fun deleteTransactionsForAccount(accountId: Int)

    /**
     * Clears the flag on every account. Call it before markDefaultAccount, which sets one row
     * without unsetting the others, or two defaults can exist at once.
     */
    @Query("UPDATE accounts SET isDefault = 0")
    suspend fun clearDefaultAccount()

    @Query("UPDATE accounts SET isDefault = 1 WHERE id = :id")
    suspend fun markDefaultAccount(id: Int)

    @Query("UPDATE accounts SET orderIndex = :index WHERE id = :id")
    suspend fun setAccountOrder(id: Int, index: Int)

    @Query("UPDATE accounts SET name = :name WHERE id = :id")
    suspend fun renameAccount(id: Int, name: String)

    /** Anchor (or opening balance) plus the live transactions dated after the anchor. */
    @Query(
        "UPDATE accounts SET currentBalance = balanceAnchor + COALESCE((SELECT SUM(CASE WHEN t.type = 'income' " +
            "THEN t.amount ELSE -t.amount END) FROM transactions t WHERE t.accountId = accounts.id AND t.isDeleted = 0 " +
            "AND t.transactionDate > accounts.balanceAnchorAt), 0) WHERE id = :id",
    )
    /**
     * Example: anchor 1000, then live income 200 and expense 50 dated after balanceAnchorAt give
     * 1150. Rows at or before the anchor, or with isDeleted set, are left out, and with none left
     * COALESCE yields the anchor alone. Any type other than 'income' subtracts. Dates are compared
     * as text, so this holds only while stored dates sort as strings.
     */
    suspend fun recomputeBalance(id: Int)

    /**
     * Null when the account has no live transactions; MAX works on text, so it is the newest only
     * if dates sort as strings.
     */
    @Query("SELECT MAX(transactionDate) FROM transactions WHERE accountId = :accountId AND isDeleted = 0")
    suspend fun getNewestTransactionDate(accountId: Int): String?

    @Query("UPDATE accounts SET balanceAnchor = :balance, balanceAnchorAt = :at WHERE id = :id")
    suspend fun setBalanceAnchor(id: Int, balance: Double, at: String)

    /**
     * Moves every transaction, deleted or not, from any of ids to targetId; no balance is
     * refreshed, so recompute each affected account afterward.
     */
    @Query("UPDATE transactions SET accountId = :targetId WHERE accountId IN (:ids)")
    suspend fun reassignTransactions(ids: List<Int>, targetId: Int)

    @Query("UPDATE recurring_transactions SET accountId = :targetId WHERE accountId IN (:ids)")
    suspend fun reassignRecurringTransactions(ids: List<Int>, targetId: Int)
}
