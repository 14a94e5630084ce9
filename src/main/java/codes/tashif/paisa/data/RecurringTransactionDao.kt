/*
 * Declares the queries for recurring rules. Both lists sort by nextExecutionDate and then id, so
 * rules due on the same day keep a fixed order. The enabled list reads enabled = 1, which matches
 * booleans stored as 1 and 0. Update and delete find the row by its id.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RecurringTransactionDao {
    @Query("SELECT * FROM recurring_transactions ORDER BY nextExecutionDate ASC, id ASC")
    fun getAllRecurringTransactions(): Flow<List<RecurringTransaction>>

    @Query("SELECT * FROM recurring_transactions WHERE enabled = 1 ORDER BY nextExecutionDate ASC, id ASC")
    suspend fun getEnabledRecurringTransactions(): List<RecurringTransaction>

    @Query("SELECT * FROM recurring_transactions WHERE id = :id")
    suspend fun getRecurringTransactionById(id: Int): RecurringTransaction?

    @Insert
    suspend fun insertRecurringTransaction(rule: RecurringTransaction): Long

    @Update
    suspend fun updateRecurringTransaction(rule: RecurringTransaction)

    @Delete
    suspend fun deleteRecurringTransaction(rule: RecurringTransaction)
}
