/*
 * Runs the given SQL once with transactionSyncId bound as text to its first placeholder, then
 * closes the statement in finally, even if step throws.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteEntriesForTransaction(
	_connection: SQLiteConnection,
	_sql: String,
	transactionSyncId: String
) {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex = 1
		_stmt.bindText(_argIndex, transactionSyncId)
		_stmt.step()
	} finally {
		_stmt.close()
	}
}
