/*
 * Returns column 0 of the first result row for the bound personId as a Double, and 0.0 when the
 * query yields no row at all.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getBalance(
	_connection: SQLiteConnection,
	_sql: String,
	personId: Int
): Double {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex = 1
		_stmt.bindLong(_argIndex, personId.toLong())
		// Only one step is taken, so any rows after the first are ignored.
		return if (_stmt.step()) {
			val _tmp: Double
			_tmp = _stmt.getDouble(0)
			_tmp
		} else {
			0.0
		}
	} finally {
		_stmt.close()
	}
}
