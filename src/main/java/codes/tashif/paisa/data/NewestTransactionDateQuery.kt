/*
 * Runs a caller-supplied query with the account id as its first argument and returns the first
 * column of the first row as text.
 */
package codes.tashif.paisa.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class NewestTransactionDateQuery(
  private val sql: String,
  private val accountId: Int,
) : suspend (SQLiteConnection) -> String? {
  override suspend fun invoke(connection: SQLiteConnection): String? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, accountId.toLong())
      val _result: String?
      if (_stmt.step()) {
        // A missing row and a row whose first column is NULL both give null, so callers cannot
        // tell them apart.
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
