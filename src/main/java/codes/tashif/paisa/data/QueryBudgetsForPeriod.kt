/*
 * Runs a caller-supplied SQL query with month and year bound as its first two parameters and turns
 * each result row into a Budget, keeping the order in which the statement returns rows. The
 * statement is prepared and bound, and every column index is looked up by name once, before
 * stepping begins. Each row is then read field by field, with a null check on each nullable
 * column. The statement is closed in a finally block whether mapping finishes or throws.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun queryBudgetsForPeriod(
    connection: SQLiteConnection,
    sql: String,
    month: Int,
    year: Int
): List<Budget> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Positions 1 and 2 mean the sql must put its month placeholder before its year
        // placeholder.
        _stmt.bindLong(1, month.toLong())
        _stmt.bindLong(2, year.toLong())
        // Looking up all indices before the loop resolves each name once, and a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfBudgetAmount: Int = getColumnIndexOrThrow(_stmt, "budgetAmount")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfBudgetType: Int = getColumnIndexOrThrow(_stmt, "budgetType")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfBudgetName: Int = getColumnIndexOrThrow(_stmt, "budgetName")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt, "syncStamp")
        // A query that matches nothing returns this empty list, not null.
        val _result: MutableList<Budget> = mutableListOf()
        while (_stmt.step()) {
            val _item: Budget
            val _tmpId: Int
            // Long.toInt keeps only the low 32 bits, so a stored id outside the Int range would
            // not come back intact.
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
            // The isNull check is needed because reading a SQL NULL as a long gives 0, which would
            // look like a real category id.
            val _tmpCategoryId: Int?
            if (_stmt.isNull(_columnIndexOfCategoryId)) {
                _tmpCategoryId = null
            } else {
                _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
            }
            val _tmpBudgetAmount: Double
            _tmpBudgetAmount = _stmt.getDouble(_columnIndexOfBudgetAmount)
            val _tmpMonth: Int
            _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
            val _tmpYear: Int
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
            val _tmpBudgetType: String
            // budgetType is read with no null check, so the mapping expects this column never to
            // be NULL.
            _tmpBudgetType = _stmt.getText(_columnIndexOfBudgetType)
            val _tmpStartDate: Long?
            if (_stmt.isNull(_columnIndexOfStartDate)) {
                _tmpStartDate = null
            } else {
                _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
            }
            val _tmpEndDate: Long?
            if (_stmt.isNull(_columnIndexOfEndDate)) {
                _tmpEndDate = null
            } else {
                _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
            }
            val _tmpBudgetName: String?
            if (_stmt.isNull(_columnIndexOfBudgetName)) {
                _tmpBudgetName = null
            } else {
                _tmpBudgetName = _stmt.getText(_columnIndexOfBudgetName)
            }
            val _tmpSyncId: String?
            if (_stmt.isNull(_columnIndexOfSyncId)) {
                _tmpSyncId = null
            } else {
                _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
            }
            val _tmpSyncStamp: Long
            // syncStamp is also read with no null check, so a NULL here would come back as 0.
            _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
            _item =
                Budget(
                    id = _tmpId,
                    categoryId = _tmpCategoryId,
                    budgetAmount = _tmpBudgetAmount,
                    month = _tmpMonth,
                    year = _tmpYear,
                    budgetType = _tmpBudgetType,
                    startDate = _tmpStartDate,
                    endDate = _tmpEndDate,
                    budgetName = _tmpBudgetName,
                    syncId = _tmpSyncId,
                    syncStamp = _tmpSyncStamp,
                )
            _result.add(_item)
        }
        return _result
    } finally {
        // Closing in finally frees the statement after a normal return and after any exception
        // thrown while binding, looking up columns or reading rows.
        _stmt.close()
    }
}
