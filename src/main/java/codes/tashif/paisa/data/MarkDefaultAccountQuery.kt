/*
 * Executes a caller-supplied SQL statement with the account id bound to its first parameter,
 * stepping it once and discarding any result; the statement is closed afterward even on failure.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class MarkDefaultAccountQuery(
  private val sql: String,
  private val id: Int,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection): Unit {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
