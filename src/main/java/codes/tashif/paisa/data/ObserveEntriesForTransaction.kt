/*
 * Runs a caller-supplied query once, with transactionSyncId bound to its first parameter, and
 * collects every row into a list of DebtEntryWithPerson. Each row's nine entry columns are read
 * into a DebtEntry and paired with the row's personName value. The column indices are resolved
 * once before the loop and reused for each row. The list is read eagerly and is empty when no rows
 * match. The statement is closed in finally.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal suspend fun observeEntriesForTransaction(
  connection: SQLiteConnection,
  sql: String,
  transactionSyncId: String,
): List<DebtEntryWithPerson> {
  val statement = connection.prepare(sql)
  return try {
    statement.bindText(1, transactionSyncId)
    val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
    val _columnIndexOfPersonId = getColumnIndexOrThrow(statement, "personId")
    val _columnIndexOfAmount = getColumnIndexOrThrow(statement, "amount")
    val _columnIndexOfNote = getColumnIndexOrThrow(statement, "note")
    val _columnIndexOfEntryDate = getColumnIndexOrThrow(statement, "entryDate")
    val _columnIndexOfTransactionSyncId = getColumnIndexOrThrow(statement, "transactionSyncId")
    val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "createdAt")
    val _columnIndexOfSyncId = getColumnIndexOrThrow(statement, "syncId")
    val _columnIndexOfSyncStamp = getColumnIndexOrThrow(statement, "syncStamp")
    // personName is not one of the DebtEntry fields, so the query must return it under exactly
    // this name; getColumnIndexOrThrow fails before any row is read if it is absent.
    val _columnIndexOfPersonName = getColumnIndexOrThrow(statement, "personName")
    val _result = mutableListOf<DebtEntryWithPerson>()
    while (statement.step()) {
      val _tmpPersonName: String
      _tmpPersonName = statement.getText(_columnIndexOfPersonName)
      val _tmpEntry: DebtEntry
      val _tmpId: Int
      _tmpId = statement.getLong(_columnIndexOfId).toInt()
      val _tmpPersonId: Int
      _tmpPersonId = statement.getLong(_columnIndexOfPersonId).toInt()
      val _tmpAmount: Double
      _tmpAmount = statement.getDouble(_columnIndexOfAmount)
      val _tmpNote: String
      _tmpNote = statement.getText(_columnIndexOfNote)
      val _tmpEntryDate: String
      _tmpEntryDate = statement.getText(_columnIndexOfEntryDate)
      val _tmpTransactionSyncId: String?
      if (statement.isNull(_columnIndexOfTransactionSyncId)) {
        _tmpTransactionSyncId = null
      } else {
        _tmpTransactionSyncId = statement.getText(_columnIndexOfTransactionSyncId)
      }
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
      _tmpEntry = DebtEntry(
          id = _tmpId,
          personId = _tmpPersonId,
          amount = _tmpAmount,
          note = _tmpNote,
          entryDate = _tmpEntryDate,
          transactionSyncId = _tmpTransactionSyncId,
          createdAt = _tmpCreatedAt,
          syncId = _tmpSyncId,
          syncStamp = _tmpSyncStamp,
      )
      _result.add(DebtEntryWithPerson(entry = _tmpEntry, personName = _tmpPersonName))
    }
    _result
  } finally {
    statement.close()
  }
}
