/*
 * Runs the given SQL once with id bound as a Long to its first placeholder, then closes the
 * statement even on failure.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteEntry(
	_connection: SQLiteConnection,
	_sql: String,
	id: Int
) {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex = 1
		_stmt.bindLong(_argIndex, id.toLong())
		_stmt.step()
	} finally {
		_stmt.close()
	}
}
