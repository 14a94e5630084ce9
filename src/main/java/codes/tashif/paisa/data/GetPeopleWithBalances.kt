/*
 * Maps each row of a parameterless query to a DebtPersonBalance, pairing a DebtPerson built from
 * five columns with a separate balance column. Columns are found by name, so the SQL must expose
 * id, name, createdAt, syncId, syncStamp and balance. Rows keep query order, and the statement is
 * closed in finally.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getPeopleWithBalances(_connection: SQLiteConnection, _sql: String):
		List<DebtPersonBalance> {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
		val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
		val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
		val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt, "syncStamp")
		val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
		val _result: MutableList<DebtPersonBalance> = mutableListOf()
		while (_stmt.step()) {
			val _item: DebtPersonBalance
			val _tmpPerson: DebtPerson
			val _tmpId: Int
			_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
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
			// The person is built first from its own columns, then wrapped together with the
			// Double read from balance.
			_tmpPerson = DebtPerson(_tmpId,_tmpName,_tmpCreatedAt,_tmpSyncId,_tmpSyncStamp)
			val _tmpBalance: Double
			_tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
			_item = DebtPersonBalance(_tmpPerson,_tmpBalance)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}
