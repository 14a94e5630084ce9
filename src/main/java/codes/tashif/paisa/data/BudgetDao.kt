/*
 * Declares the budget reads, as a live list or one month's rows, and the single-row insert, update
 * and delete.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BudgetDao {
    /**
     * Newest year and month first, with ascending id inside a month.
     */
    @Query("SELECT * FROM budgets ORDER BY year DESC, month DESC, id ASC")
    fun getAllBudgets(): Flow<List<Budget>>

    /**
     * Matches month and year exactly, returning category budgets and whole-month ones alike.
     */
    @Query("SELECT * FROM budgets WHERE month = :month AND year = :year")
    suspend fun getBudgetsForPeriod(month: Int, year: Int): List<Budget>

    @Insert
    suspend fun insertBudget(budget: Budget): Long

    @Update
    suspend fun updateBudget(budget: Budget)

    @Delete
    suspend fun deleteBudget(budget: Budget)
}
