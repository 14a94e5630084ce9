/*
 * Runs a caller-supplied SQL query with an account id bound to its first parameter and turns the
 * first result row, if there is one, into a Transaction. The statement is prepared on the given
 * connection and closed by use when the block ends, whether it returns or throws. Column positions
 * are looked up by name once, before stepping, so the query may list its columns in any order as
 * long as all twenty-four names are present. Nullable columns are checked with isNull before
 * reading, non-nullable ones are read directly, and the integer isDeleted flag becomes a Boolean.
 * An empty result gives null.
 */
package codes.tashif.paisa.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal suspend fun readLatestWithBalance(
    connection: SQLiteConnection,
    sql: String,
    accountId: Int,
): Transaction? {
    // The caller owns the connection; only the prepared statement is closed here, so the
    // connection can be reused for later queries.
    return connection.prepare(sql).use { statement ->
        var _bindIndex = 1
        // SQLite numbers parameters from 1, so the account-id placeholder must be the first one in
        // sql; the Int is widened to Long for bindLong.
        statement.bindLong(_bindIndex, accountId.toLong())
        // Each lookup throws if the result has no column with that exact name, so a query that
        // drops or renames any of the twenty-four columns fails here, before a row is read.
        val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
        val _columnIndexOfAmount = getColumnIndexOrThrow(statement, "amount")
        val _columnIndexOfType = getColumnIndexOrThrow(statement, "type")
        val _columnIndexOfCategoryId = getColumnIndexOrThrow(statement, "categoryId")
        val _columnIndexOfAccountId = getColumnIndexOrThrow(statement, "accountId")
        val _columnIndexOfNote = getColumnIndexOrThrow(statement, "note")
        val _columnIndexOfTransactionDate = getColumnIndexOrThrow(statement, "transactionDate")
        val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "createdAt")
        val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(statement, "updatedAt")
        val _columnIndexOfAttachmentPath = getColumnIndexOrThrow(statement, "attachmentPath")
        val _columnIndexOfTags = getColumnIndexOrThrow(statement, "tags")
        val _columnIndexOfMerchantName = getColumnIndexOrThrow(statement, "merchantName")
        val _columnIndexOfBankName = getColumnIndexOrThrow(statement, "bankName")
        val _columnIndexOfSmsBody = getColumnIndexOrThrow(statement, "smsBody")
        val _columnIndexOfSmsSender = getColumnIndexOrThrow(statement, "smsSender")
        val _columnIndexOfAccountNumber = getColumnIndexOrThrow(statement, "accountNumber")
        val _columnIndexOfBalanceAfter = getColumnIndexOrThrow(statement, "balanceAfter")
        val _columnIndexOfTransactionHash = getColumnIndexOrThrow(statement, "transactionHash")
        val _columnIndexOfSource = getColumnIndexOrThrow(statement, "source")
        val _columnIndexOfCurrency = getColumnIndexOrThrow(statement, "currency")
        val _columnIndexOfReference = getColumnIndexOrThrow(statement, "reference")
        val _columnIndexOfIsDeleted = getColumnIndexOrThrow(statement, "isDeleted")
        val _columnIndexOfSyncId = getColumnIndexOrThrow(statement, "syncId")
        val _columnIndexOfSyncStamp = getColumnIndexOrThrow(statement, "syncStamp")
        // step() moves to the first row and reports whether one exists; only that row is read and
        // any later rows are ignored, so which row comes back depends on the query's ordering.
        val _result: Transaction?
        if (statement.step()) {
            val _tmpId: Int
            // Integer columns are fetched as Long and narrowed with toInt for the Int fields id,
            // categoryId and accountId.
            _tmpId = statement.getLong(_columnIndexOfId).toInt()
            val _tmpAmount: Double
            _tmpAmount = statement.getDouble(_columnIndexOfAmount)
            val _tmpType: String
            _tmpType = statement.getText(_columnIndexOfType)
            val _tmpCategoryId: Int
            _tmpCategoryId = statement.getLong(_columnIndexOfCategoryId).toInt()
            val _tmpAccountId: Int
            _tmpAccountId = statement.getLong(_columnIndexOfAccountId).toInt()
            val _tmpNote: String
            _tmpNote = statement.getText(_columnIndexOfNote)
            val _tmpTransactionDate: String
            _tmpTransactionDate = statement.getText(_columnIndexOfTransactionDate)
            val _tmpCreatedAt: String
            _tmpCreatedAt = statement.getText(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = statement.getText(_columnIndexOfUpdatedAt)
            // Nullable text columns are tested with isNull first, so a SQL NULL becomes Kotlin
            // null; the same guard repeats for every optional field below.
            val _tmpAttachmentPath: String?
            if (statement.isNull(_columnIndexOfAttachmentPath)) {
                _tmpAttachmentPath = null
            } else {
                _tmpAttachmentPath = statement.getText(_columnIndexOfAttachmentPath)
            }
            val _tmpTags: String
            _tmpTags = statement.getText(_columnIndexOfTags)
            val _tmpMerchantName: String?
            if (statement.isNull(_columnIndexOfMerchantName)) {
                _tmpMerchantName = null
            } else {
                _tmpMerchantName = statement.getText(_columnIndexOfMerchantName)
            }
            val _tmpBankName: String?
            if (statement.isNull(_columnIndexOfBankName)) {
                _tmpBankName = null
            } else {
                _tmpBankName = statement.getText(_columnIndexOfBankName)
            }
            val _tmpSmsBody: String?
            if (statement.isNull(_columnIndexOfSmsBody)) {
                _tmpSmsBody = null
            } else {
                _tmpSmsBody = statement.getText(_columnIndexOfSmsBody)
            }
            val _tmpSmsSender: String?
            if (statement.isNull(_columnIndexOfSmsSender)) {
                _tmpSmsSender = null
            } else {
                _tmpSmsSender = statement.getText(_columnIndexOfSmsSender)
            }
            val _tmpAccountNumber: String?
            if (statement.isNull(_columnIndexOfAccountNumber)) {
                _tmpAccountNumber = null
            } else {
                _tmpAccountNumber = statement.getText(_columnIndexOfAccountNumber)
            }
            // balanceAfter is the only optional numeric field; the isNull check keeps a missing
            // balance apart from a stored 0.0.
            val _tmpBalanceAfter: Double?
            if (statement.isNull(_columnIndexOfBalanceAfter)) {
                _tmpBalanceAfter = null
            } else {
                _tmpBalanceAfter = statement.getDouble(_columnIndexOfBalanceAfter)
            }
            val _tmpTransactionHash: String?
            if (statement.isNull(_columnIndexOfTransactionHash)) {
                _tmpTransactionHash = null
            } else {
                _tmpTransactionHash = statement.getText(_columnIndexOfTransactionHash)
            }
            val _tmpSource: String
            _tmpSource = statement.getText(_columnIndexOfSource)
            val _tmpCurrency: String
            _tmpCurrency = statement.getText(_columnIndexOfCurrency)
            val _tmpReference: String?
            if (statement.isNull(_columnIndexOfReference)) {
                _tmpReference = null
            } else {
                _tmpReference = statement.getText(_columnIndexOfReference)
            }
            val _tmpIsDeleted: Boolean
            val _tmp: Int
            // isDeleted is stored as an integer: 0 maps to false and any other value to true, e.g.
            // 1 gives true.
            _tmp = statement.getLong(_columnIndexOfIsDeleted).toInt()
            _tmpIsDeleted = _tmp != 0
            val _tmpSyncId: String?
            if (statement.isNull(_columnIndexOfSyncId)) {
                _tmpSyncId = null
            } else {
                _tmpSyncId = statement.getText(_columnIndexOfSyncId)
            }
            val _tmpSyncStamp: Long
            // syncStamp keeps the full 64-bit value, unlike the Int fields above.
            _tmpSyncStamp = statement.getLong(_columnIndexOfSyncStamp)
            // Arguments are positional and many share the String type, so this order must match
            // Transaction's constructor exactly; swapping two String parameters there would still
            // compile but fill the wrong fields.
            _result = Transaction(_tmpId,_tmpAmount,_tmpType,_tmpCategoryId,_tmpAccountId,_tmpNote,_tmpTransactionDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpAttachmentPath,_tmpTags,_tmpMerchantName,_tmpBankName,_tmpSmsBody,_tmpSmsSender,_tmpAccountNumber,_tmpBalanceAfter,_tmpTransactionHash,_tmpSource,_tmpCurrency,_tmpReference,_tmpIsDeleted,_tmpSyncId,_tmpSyncStamp)
        } else {
            // No row came back, so the caller gets null rather than an exception.
            _result = null
        }
        // The block's last expression is what use returns, and the function returns it after the
        // statement has been closed.
        _result
    }
}
