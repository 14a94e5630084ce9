/*
 * Reads every row of a caller-supplied, parameterless SQL query into a list of Account objects,
 * keeping the row order the query produces. Column positions are resolved by name once, before the
 * loop, and reused for each row, so the SELECT must include all Account columns under these names.
 * The statement is prepared and closed within each invoke call; an empty result gives an empty
 * list, not null.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class AllAccountsQuery(
  private val sql: String,
) : suspend (SQLiteConnection) -> List<Account> {
  /**
   * Takes no argument besides the connection, which it uses only to prepare the statement.
   */
  override suspend fun invoke(connection: SQLiteConnection): List<Account> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // A column missing from the result throws here, before any row is read, and the finally
      // block closes the statement.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfOpeningBalance: Int = getColumnIndexOrThrow(_stmt,
          "openingBalance")
      val _columnIndexOfCurrentBalance: Int = getColumnIndexOrThrow(_stmt,
          "currentBalance")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
      val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
      val _columnIndexOfAccountLast4: Int = getColumnIndexOrThrow(_stmt,
          "accountLast4")
      val _columnIndexOfCreditLimit: Int = getColumnIndexOrThrow(_stmt,
          "creditLimit")
      val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt,
          "orderIndex")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt,
          "isDefault")
      val _columnIndexOfBalanceAnchor: Int = getColumnIndexOrThrow(_stmt,
          "balanceAnchor")
      val _columnIndexOfBalanceAnchorAt: Int = getColumnIndexOrThrow(_stmt,
          "balanceAnchorAt")
      val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
      val _columnIndexOfSyncStamp: Int = getColumnIndexOrThrow(_stmt,
          "syncStamp")
      // Starts empty; if step returns false on its first call, this empty list is returned.
      val _result: MutableList<Account> = mutableListOf()
      // Each true step positions the statement on the next row; the loop ends when step returns
      // false after the last one.
      while (_stmt.step()) {
        val _item: Account
        val _tmpId: Int
        // id and orderIndex go through toInt, so stored values outside Int range wrap, e.g.
        // 2147483648 becomes -2147483648.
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
        // bankName, accountLast4, creditLimit and syncId are the only columns checked with isNull;
        // the rest are read as if always present.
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
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        // isDefault is true for any nonzero stored integer.
        _tmpIsDefault = _tmp != 0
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
        // The constructor takes its values by position, in the same order as the reads above.
        _item =
            Account(_tmpId,_tmpName,_tmpType,_tmpOpeningBalance,_tmpCurrentBalance,_tmpIcon,_tmpColor,_tmpBankName,_tmpAccountLast4,_tmpCreditLimit,_tmpOrderIndex,_tmpIsDefault,_tmpBalanceAnchor,_tmpBalanceAnchorAt,_tmpSyncId,_tmpSyncStamp)
        _result.add(_item)
      }
      // Returned as the read-only List type, though the object is the MutableList built above.
      return _result
    } finally {
      // Closing in finally releases the statement whether the loop finishes or a read throws.
      _stmt.close()
    }
  }
}
