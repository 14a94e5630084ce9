/*
 * Runs the supplied query with bankName bound to placeholder 1 and accountLast4 to placeholder 2,
 * then maps at most one result row into an Account. Column positions are looked up by name before
 * the first step, so the query may list its columns in any order, but every column read here must
 * be present. Only the first row is read, and an empty result gives null. Once prepare succeeds,
 * the statement is closed in finally on every path, including when a lookup or a read throws.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Throws(Exception::class)
public suspend fun AccountDao_Impl.getAccountByBankAndLast4_SQLiteConnection(_connection: SQLiteConnection,
    _sql: String, bankName: String, accountLast4: String): Account? {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, bankName)
    _argIndex = 2
    _stmt.bindText(_argIndex, accountLast4)
    // Each lookup throws if the named column is absent from the result, so a query that lacks any
    // of these sixteen columns fails here, before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfOpeningBalance: Int = getColumnIndexOrThrow(_stmt, "openingBalance")
    val _columnIndexOfCurrentBalance: Int = getColumnIndexOrThrow(_stmt, "currentBalance")
    val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
    val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
    val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
    val _columnIndexOfAccountLast4: Int = getColumnIndexOrThrow(_stmt, "accountLast4")
    val _columnIndexOfCreditLimit: Int = getColumnIndexOrThrow(_stmt, "creditLimit")
    val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
    val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
    val _columnIndexOfBalanceAnchor: Int = getColumnIndexOrThrow(_stmt, "balanceAnchor")
    val _columnIndexOfBalanceAnchorAt: Int = getColumnIndexOrThrow(_stmt, "balanceAnchorAt")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
    val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt, "syncStamp")
    val _result: Account?
    if (_stmt.step()) {
      val _tmpId: Int
      // SQLite integers come back as Long and are narrowed to Int for the id field.
      _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpType: String
      _tmpType = _stmt.getText(_columnIndexOfType)
      val _tmpOpeningBalance: Double
      _tmpOpeningBalance = _stmt.getDouble(_columnIndexOfOpeningBalance)
      val _tmpCurrentBalance: Double
      _tmpCurrentBalance = _stmt.getDouble(_columnIndexOfCurrentBalance)
      val _tmpIcon: String
      _tmpIcon = _stmt.getText(_columnIndexOfIcon)
      val _tmpColor: String
      _tmpColor = _stmt.getText(_columnIndexOfColor)
      val _tmpBankName: String?
      if (_stmt.isNull(_columnIndexOfBankName)) {
        _tmpBankName = null
      } else {
        _tmpBankName = _stmt.getText(_columnIndexOfBankName)
      }
      val _tmpAccountLast4: String?
      if (_stmt.isNull(_columnIndexOfAccountLast4)) {
        _tmpAccountLast4 = null
      } else {
        _tmpAccountLast4 = _stmt.getText(_columnIndexOfAccountLast4)
      }
      val _tmpCreditLimit: Double?
      if (_stmt.isNull(_columnIndexOfCreditLimit)) {
        _tmpCreditLimit = null
      } else {
        _tmpCreditLimit = _stmt.getDouble(_columnIndexOfCreditLimit)
      }
      val _tmpOrderIndex: Int
      _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
      val _tmpIsDefault: Boolean
      // Any non-zero integer maps to true, so a stored 1 or 2 gives true and only 0 gives false.
      _tmpIsDefault = _stmt.getLong(_columnIndexOfIsDefault).toInt() != 0
      val _tmpBalanceAnchor: Double
      _tmpBalanceAnchor = _stmt.getDouble(_columnIndexOfBalanceAnchor)
      val _tmpBalanceAnchorAt: String
      _tmpBalanceAnchorAt = _stmt.getText(_columnIndexOfBalanceAnchorAt)
      val _tmpSyncId: String?
      if (_stmt.isNull(_columnIndexOfSyncId)) {
        _tmpSyncId = null
      } else {
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      }
      val _tmpSyncStamp: Long
      _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
      // Arguments are positional, so this order must match Account's constructor parameters;
      // swapping two columns of the same type, such as the two balances, would still compile but
      // would assign each value to the wrong field.
      _result = Account(_tmpId, _tmpName, _tmpType, _tmpOpeningBalance, _tmpCurrentBalance,
          _tmpIcon, _tmpColor, _tmpBankName, _tmpAccountLast4, _tmpCreditLimit, _tmpOrderIndex,
          _tmpIsDefault, _tmpBalanceAnchor, _tmpBalanceAnchorAt, _tmpSyncId, _tmpSyncStamp)
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}
