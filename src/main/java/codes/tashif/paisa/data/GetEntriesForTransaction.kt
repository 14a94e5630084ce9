/*
 * Collects all DebtEntry rows that the given SQL yields for one transactionSyncId, which is bound
 * as text to the first placeholder, in query order. Indices for the nine expected columns are
 * resolved by name up front, so a missing column throws before any row is read. The statement is
 * closed in finally on both success and failure.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getEntriesForTransaction(
	_connection: SQLiteConnection,
	_sql: String,
	transactionSyncId: String
): List<DebtEntry> {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex = 1
		_stmt.bindText(_argIndex, transactionSyncId)
		val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
		val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
		val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
		val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
		val _columnIndexOfEntryDate: Int = getColumnIndexOrThrow(_stmt, "entryDate")
		val _columnIndexOfTransactionSyncId: Int = getColumnIndexOrThrow(_stmt,
				"transactionSyncId")
		val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
		val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
		val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt, "syncStamp")
		val _result: MutableList<DebtEntry> = mutableListOf()
		// When no rows match, the result is an empty list, not null.
		while (_stmt.step()) {
			val _item: DebtEntry
			val _tmpId: Int
			// Both integer columns go through toInt, so stored values beyond Int range wrap around
			// instead of failing.
			_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
			val _tmpPersonId: Int
			_tmpPersonId = _stmt.getLong(_columnIndexOfPersonId).toInt()
			val _tmpAmount: Double
			_tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
			val _tmpNote: String
			_tmpNote = _stmt.getText(_columnIndexOfNote)
			val _tmpEntryDate: String
			_tmpEntryDate = _stmt.getText(_columnIndexOfEntryDate)
			val _tmpTransactionSyncId: String?
			if (_stmt.isNull(_columnIndexOfTransactionSyncId)) {
				_tmpTransactionSyncId = null
			} else {
				_tmpTransactionSyncId = _stmt.getText(_columnIndexOfTransactionSyncId)
			}
			val _tmpCreatedAt: String
			_tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
			val _tmpSyncId: String?
			if (_stmt.isNull(_columnIndexOfSyncId)) {
				_tmpSyncId = null
			} else {
				_tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
			}
			val _tmpSyncStamp: Long
			_tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
			_item =
					DebtEntry(_tmpId,_tmpPersonId,_tmpAmount,_tmpNote,_tmpEntryDate,_tmpTransactionSyncId,_tmpCreatedAt,_tmpSyncId,_tmpSyncStamp)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}
