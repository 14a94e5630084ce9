/*
 * Prepares the supplied SQL, binds accountId as a Long to placeholder 1, steps once, and closes
 * the statement in finally even if stepping throws.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Throws(Exception::class)
public suspend fun DeleteTransactionsForAccount_deleteTransactionsForAccount_SQLiteConnection(_connection: SQLiteConnection,
    _sql: String, accountId: Int) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, accountId.toLong())
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
