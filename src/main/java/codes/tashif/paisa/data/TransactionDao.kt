/*
 * Declares the queries for the transactions table as a Room DAO. Lists come back as Flows of rows
 * joined with their category and account, and single rows come back as suspend lookups. Removal is
 * either a hard delete or a soft delete that sets isDeleted. Soft-deleted rows are left out of the
 * list and balance queries, but the id, hash, syncId and count lookups still see them.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    /**
     * The inner joins drop any transaction whose category or account row is absent. Newest rows
     * come first, and id breaks ties between rows with equal transactionDate text.
     */
    @Query(TransactionDao_Impl.DETAILS_SQL + " WHERE t.isDeleted = 0 ORDER BY t.transactionDate DESC, t.id DESC")
    fun getAllTransactions(): Flow<List<TransactionWithDetails>>

    @Query(TransactionDao_Impl.DETAILS_SQL + " WHERE t.isDeleted = 0 AND t.accountId = :accountId ORDER BY t.transactionDate DESC, t.id DESC")
    fun getTransactionsForAccount(accountId: Int): Flow<List<TransactionWithDetails>>

    /**
     * Has no isDeleted filter, so a soft-deleted row is still returned here.
     */
    @Query(TransactionDao_Impl.DETAILS_SQL + " WHERE t.id = :id")
    suspend fun getTransactionById(id: Int): TransactionWithDetails?

    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun getRawTransactionById(id: Int): Transaction?

    @Query("SELECT * FROM transactions WHERE transactionHash = :hash LIMIT 1")
    suspend fun getTransactionByHash(hash: String): Transaction?

    @Query(
        "SELECT * FROM transactions WHERE isDeleted = 0 AND type = :type AND amount BETWEEN :minAmount AND :maxAmount " +
            "AND substr(transactionDate, 1, 10) BETWEEN :fromDate AND :toDate",
    )
    /**
     * The first 10 characters of transactionDate are compared as text, so fromDate and toDate must
     * be yyyy-MM-dd and both ends are inclusive. For example, 2024-03-05T10:00:00 becomes
     * 2024-03-05, which falls within 2024-03-01..2024-03-05.
     */
    suspend fun findSimilarTransactions(type: String, minAmount: Double, maxAmount: Double, fromDate: String, toDate: String): List<Transaction>

    /** Returns -1 when a row with the same transactionHash or syncId exists. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTransaction(transaction: Transaction): Long

    /**
     * Matches the row by id.
     */
    @Update
    suspend fun updateTransaction(transaction: Transaction)

    /**
     * Removes the row outright. softDeleteTransaction below only flags it.
     */
    @Delete
    suspend fun deleteTransaction(transaction: Transaction)

    @Query("UPDATE transactions SET isDeleted = 1, updatedAt = :updatedAt WHERE id = :id")
    suspend fun softDeleteTransaction(id: Int, updatedAt: String)

    /**
     * Counts soft-deleted rows too.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE accountId = :accountId")
    suspend fun getTransactionCountForAccount(accountId: Int): Int

    /**
     * Picks the newest live row that carries a balance.
     */
    @Query("SELECT * FROM transactions WHERE accountId = :accountId AND balanceAfter IS NOT NULL AND isDeleted = 0 ORDER BY transactionDate DESC, id DESC LIMIT 1")
    suspend fun getLatestWithBalance(accountId: Int): Transaction?

    @Query("SELECT id FROM transactions WHERE syncId = :syncId")
    suspend fun getIdBySyncId(syncId: String): Int?
}
