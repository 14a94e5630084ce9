/*
 * Looks up a single RecurringTransaction by id by binding the id into the caller's SQL and mapping
 * the first returned row. If there is no row, it returns null. Column lookup and per-field reading
 * follow the same steps as the list query beside it. The statement is closed in a finally block
 * once the result is built or an error is thrown.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getRecurringTransactionById(
	_connection: SQLiteConnection,
	_sql: String,
	id: Int,
): RecurringTransaction? {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		// Bind indexes start at 1, so the id fills the first placeholder in the SQL, and no other
		// placeholder is bound.
		var _argIndex = 1
		_stmt.bindLong(_argIndex, id.toLong())
		// Columns are found by name and must exist in the result, or this throws before step()
		// runs.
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
		val _result: RecurringTransaction?
		if (_stmt.step()) {
			val _tmpId: Int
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
			// Any nonzero value maps to true, so a stored 0 is the only value that gives false.
			_tmpEnabled = _tmp != 0
			val _tmpSyncId: String?
			if (_stmt.isNull(_columnIndexOfSyncId)) {
				_tmpSyncId = null
			} else {
				_tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
			}
			val _tmpSyncStamp: Long
			_tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
			_result = RecurringTransaction(_tmpId,_tmpAmount,_tmpType,_tmpCategoryId,_tmpAccountId,_tmpNote,_tmpFrequency,_tmpNextExecutionDate,_tmpEnabled,_tmpSyncId,_tmpSyncStamp)
		} else {
			_result = null
		}
		return _result
	} finally {
		// Releases the statement on every exit path, including when binding or reading fails.
		_stmt.close()
	}
}
