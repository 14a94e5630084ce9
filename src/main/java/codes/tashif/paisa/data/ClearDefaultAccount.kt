/*
 * Prepares the supplied SQL, steps it once with no bound arguments, ignores any row it yields, and
 * closes the statement in finally even if stepping throws.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Throws(Exception::class)
public suspend fun ClearDefaultAccount_clearDefaultAccount_SQLiteConnection(_connection: SQLiteConnection, _sql: String): Unit {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _result: Unit
    _stmt.step()
    _result = Unit
    return _result
  } finally {
    _stmt.close()
  }
}
