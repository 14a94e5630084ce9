/*
 * Reads at most one DebtPerson from a caller-supplied query whose single parameter is bound to id.
 * The five columns are found by name, and the statement steps once. The first row becomes the
 * result, or null if there is none. The finally block closes the statement on both return paths
 * and on any thrown error.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal suspend fun getPerson(connection: SQLiteConnection, sql: String, id: Int): DebtPerson? {
  val statement = connection.prepare(sql)
  return try {
    statement.bindLong(1, id.toLong())
    val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
    val _columnIndexOfName = getColumnIndexOrThrow(statement, "name")
    val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "createdAt")
    val _columnIndexOfSyncId = getColumnIndexOrThrow(statement, "syncId")
    val _columnIndexOfSyncStamp = getColumnIndexOrThrow(statement, "syncStamp")
    val _result: DebtPerson?
    if (statement.step()) {
      val _tmpId: Int
      _tmpId = statement.getLong(_columnIndexOfId).toInt()
      val _tmpName: String
      _tmpName = statement.getText(_columnIndexOfName)
      val _tmpCreatedAt: String
      _tmpCreatedAt = statement.getText(_columnIndexOfCreatedAt)
      val _tmpSyncId: String?
      if (statement.isNull(_columnIndexOfSyncId)) {
        _tmpSyncId = null
      } else {
        _tmpSyncId = statement.getText(_columnIndexOfSyncId)
      }
      val _tmpSyncStamp: Long
      _tmpSyncStamp = statement.getLong(_columnIndexOfSyncStamp)
      _result = DebtPerson(
          id = _tmpId,
          name = _tmpName,
          createdAt = _tmpCreatedAt,
          syncId = _tmpSyncId,
          syncStamp = _tmpSyncStamp,
      )
    } else {
      _result = null
    }
    _result
  } finally {
    statement.close()
  }
}
