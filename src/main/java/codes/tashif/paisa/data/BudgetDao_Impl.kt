/*
 * Runs BudgetDao calls through Room like the other DAO implementations here: writes in a
 * transaction, reads read-only, and the full list as a Flow re-run when budgets changes. Both list
 * reads share queryBudgetsForPeriod, so each query must keep two integer placeholders first. The
 * three adapters share bindBudget for the eleven columns.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/** Implements BudgetDao; rows are read by queryBudgetsForPeriod. */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class BudgetDao_Impl(
    private val __db: RoomDatabase,
) : BudgetDao {
    /**
     * nullif(?, 0) turns id 0 into NULL so SQLite assigns the id that insertBudget returns; OR
     * ABORT fails on a clashing id or syncId.
     */
    private val __insertAdapterOfBudget: EntityInsertAdapter<Budget> =
        object : EntityInsertAdapter<Budget>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `budgets` (`id`,`categoryId`,`budgetAmount`,`month`,`year`,`budgetType`,`startDate`,`endDate`,`budgetName`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: Budget) {
                bindBudget(statement, entity)
            }
        }

    private val __updateAdapterOfBudget: EntityDeleteOrUpdateAdapter<Budget> =
        object : EntityDeleteOrUpdateAdapter<Budget>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `budgets` SET `id` = ?,`categoryId` = ?,`budgetAmount` = ?,`month` = ?,`year` = ?,`budgetType` = ?,`startDate` = ?,`endDate` = ?,`budgetName` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Budget) {
                bindBudget(statement, entity)
                // The twelfth position is the WHERE id, after the eleven SET values.
                statement.bindLong(12, entity.id.toLong())
            }
        }

    private val __deleteAdapterOfBudget: EntityDeleteOrUpdateAdapter<Budget> =
        object : EntityDeleteOrUpdateAdapter<Budget>() {
            protected override fun createQuery(): String = "DELETE FROM `budgets` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Budget) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * Positions follow the column lists of both the insert and update queries. A null categoryId
     * binds NULL, the whole-month budget.
     */
    private fun bindBudget(statement: SQLiteStatement, entity: Budget) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLongOrNull(2, entity.categoryId?.toLong())
        statement.bindDouble(3, entity.budgetAmount)
        statement.bindLong(4, entity.month.toLong())
        statement.bindLong(5, entity.year.toLong())
        statement.bindText(6, entity.budgetType)
        // Absent start and end dates are stored as NULL, not as 0.
        statement.bindLongOrNull(7, entity.startDate)
        statement.bindLongOrNull(8, entity.endDate)
        statement.bindTextOrNull(9, entity.budgetName)
        statement.bindTextOrNull(10, entity.syncId)
        statement.bindLong(11, entity.syncStamp)
    }

    // queryBudgetsForPeriod binds month and year to the first two placeholders; "? > 0 AND ? > 0"
    // lets the same reader list every budget.
    override fun getAllBudgets(): Flow<List<Budget>> = createFlow(__db, false, arrayOf("budgets")) { _connection ->
        queryBudgetsForPeriod(_connection, "SELECT * FROM budgets WHERE ? > 0 AND ? > 0 ORDER BY year DESC, month DESC, id ASC", 1, 1)
    }

    /**
     * Only month and year filter here; budgetType, startDate and endDate are not consulted, so a
     * budget is found only under the month and year it was saved with.
     */
    override suspend fun getBudgetsForPeriod(month: Int, year: Int): List<Budget> = performSuspending(__db, true, false) { _connection ->
        queryBudgetsForPeriod(_connection, "SELECT * FROM budgets WHERE month = ? AND year = ?", month, year)
    }

    override suspend fun insertBudget(budget: Budget): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfBudget.insertAndReturnId(_connection, budget)
    }

    /**
     * Rewrites every column of the row with the budget's id; if no row has that id, nothing
     * changes.
     */
    override suspend fun updateBudget(budget: Budget): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfBudget.handle(_connection, budget)
    }

    override suspend fun deleteBudget(budget: Budget): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfBudget.handle(_connection, budget)
    }
}
