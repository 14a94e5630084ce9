/*
 * Looks up one account by a text value: a caller-supplied SQL query receives the name as its only
 * argument, and the first row returned is mapped field by field into an Account, with null when
 * nothing matches. The statement lives only inside a single invoke call and is closed on every
 * exit, so the instance itself is just the SQL text plus the name. Every Account column must
 * appear in the result under its own name; its position in the SELECT does not matter.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class AccountByNameQuery(
  private val sql: String,
  private val name: String,
) : suspend (SQLiteConnection) -> Account? {
  override suspend fun invoke(connection: SQLiteConnection): Account? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      // The name is bound as text to the first placeholder; how it is matched against stored names
      // is decided entirely by sql.
      _stmt.bindText(_argIndex, name)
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
      val _result: Account?
      if (_stmt.step()) {
        val _tmpId: Int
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
        // creditLimit keeps null distinct from zero, so an account with no limit is not read as
        // having a limit of 0.0.
        val _tmpCreditLimit: Double?
        if (_stmt.isNull(_columnIndexOfCreditLimit)) {
          _tmpCreditLimit = null
        } else {
          _tmpCreditLimit = _stmt.getDouble(_columnIndexOfCreditLimit)
        }
        val _tmpOrderIndex: Int
        // orderIndex is narrowed from Long to Int like id; values within Int range pass through
        // unchanged.
        _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
        val _tmpIsDefault: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        _tmpIsDefault = _tmp != 0
        val _tmpBalanceAnchor: Double
        _tmpBalanceAnchor = _stmt.getDouble(_columnIndexOfBalanceAnchor)
        val _tmpBalanceAnchorAt: String
        // balanceAnchorAt is kept as the raw stored text, with no parsing.
        _tmpBalanceAnchorAt = _stmt.getText(_columnIndexOfBalanceAnchorAt)
        val _tmpSyncId: String?
        if (_stmt.isNull(_columnIndexOfSyncId)) {
          _tmpSyncId = null
        } else {
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        }
        val _tmpSyncStamp: Long
        // syncStamp stays a full Long, so no narrowing applies here.
        _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
        _result =
            Account(_tmpId,_tmpName,_tmpType,_tmpOpeningBalance,_tmpCurrentBalance,_tmpIcon,_tmpColor,_tmpBankName,_tmpAccountLast4,_tmpCreditLimit,_tmpOrderIndex,_tmpIsDefault,_tmpBalanceAnchor,_tmpBalanceAnchorAt,_tmpSyncId,_tmpSyncStamp)
      } else {
        // No matching row, e.g. an unknown name, yields null rather than an exception.
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
