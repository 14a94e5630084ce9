/*
 * Runs the caller's SQL on the given connection and turns each returned row into a
 * RecurringTransaction, keeping the order the statement yields them. The query text, including any
 * WHERE clause, comes from the caller, and no arguments are bound here. Column positions are
 * resolved once, then every row is read and added to a list. The prepared statement is closed
 * before the function exits, whether it returns or throws.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getEnabledRecurringTransactions(connection: SQLiteConnection, sql: String): List<RecurringTransaction> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Columns are found by name rather than position, so the SELECT may list them in any order. A
    // missing column makes this throw before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
    val _columnIndexOfNextExecutionDate: Int = getColumnIndexOrThrow(_stmt, "nextExecutionDate")
    val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
    val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt, "syncStamp")
    val _result: MutableList<RecurringTransaction> = mutableListOf()
    // step() returns false once the rows run out, so a query that matches nothing returns an empty
    // list.
    while (_stmt.step()) {
      val _item: RecurringTransaction
      val _tmpId: Int
      // Integer columns are read as Long and narrowed with toInt() to match the Int fields of
      // RecurringTransaction.
      _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
      val _tmpAmount: Double
      _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
      val _tmpType: String
      _tmpType = _stmt.getText(_columnIndexOfType)
      val _tmpCategoryId: Int
      _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
      val _tmpAccountId: Int
      _tmpAccountId = _stmt.getLong(_columnIndexOfAccountId).toInt()
      val _tmpNote: String
      _tmpNote = _stmt.getText(_columnIndexOfNote)
      val _tmpFrequency: String
      _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
      val _tmpNextExecutionDate: String
      _tmpNextExecutionDate = _stmt.getText(_columnIndexOfNextExecutionDate)
      val _tmpEnabled: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
      // Any nonzero stored value counts as enabled, so 1 or 2 give true and 0 gives false.
      _tmpEnabled = _tmp != 0
      // syncId is the only column checked for NULL, because it is the only nullable value passed
      // to the constructor.
      val _tmpSyncId: String?
      if (_stmt.isNull(_columnIndexOfSyncId)) {
        _tmpSyncId = null
      } else {
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      }
      val _tmpSyncStamp: Long
      _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
      _item = RecurringTransaction(_tmpId,_tmpAmount,_tmpType,_tmpCategoryId,_tmpAccountId,_tmpNote,_tmpFrequency,_tmpNextExecutionDate,_tmpEnabled,_tmpSyncId,_tmpSyncStamp)
      _result.add(_item)
    }
    return _result
  } finally {
    // This runs on normal return and on exceptions alike, so the statement is released even if a
    // getter or the constructor throws.
    _stmt.close()
  }
}
