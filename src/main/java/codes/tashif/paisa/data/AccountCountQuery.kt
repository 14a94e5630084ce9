/*
 * Runs a caller-supplied query and returns the first column of its first row as an Int, or 0 when
 * the query yields no row.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class AccountCountQuery(
  private val sql: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Narrowed from Long with toInt, keeping the low 32 bits.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
