/*
 * Passes budget reads and writes straight through to the database's budget DAO.
 */
package codes.tashif.paisa.data.repository

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.Budget
import kotlinx.coroutines.flow.Flow

/**
 * Thin wrapper around the budget DAO of [AppDatabase].
 */
class BudgetRepository(db: AppDatabase) {
    private val budgetDao = db.budgetDao()

    fun getAllBudgets(): Flow<List<Budget>> = budgetDao.getAllBudgets()

    suspend fun insertBudget(budget: Budget): Long = budgetDao.insertBudget(budget)

    suspend fun deleteBudget(budget: Budget) {
        budgetDao.deleteBudget(budget)
    }
}
