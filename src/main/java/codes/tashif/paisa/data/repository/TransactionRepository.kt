/*
 * Keeps transactions, linked debts and account balances consistent by running every transaction
 * write inside one Room write transaction. Each insert, update or delete changes the row, tells
 * the debt repository where relevant, and then calls recomputeBalance on every account whose rows
 * changed. The single and bulk update and delete methods share private helpers, so one transaction
 * can hold many changes. Recurring rules are turned into concrete transactions up to today, each
 * rule's next date is moved forward, and each touched account is recomputed once at the end.
 */
package codes.tashif.paisa.data.repository

import androidx.room3.withWriteTransaction
import codes.tashif.paisa.data.AccountDao
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.RecurringTransaction
import codes.tashif.paisa.data.RecurringTransactionDao
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.TransactionDao
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.platform.PaisaCalendar
import kotlinx.coroutines.flow.Flow

// Owns transactions and recurring transactions, and recomputes the affected
// account balances after each write.
class TransactionRepository(
    private val db: AppDatabase,
    // Used to apply a bank-reported balance (see insertSmsTransaction).
    private val accountRepository: AccountRepository,
    // Notified of transaction changes and deletions inside the same write
    // transaction so linked debt records stay in sync.
    private val debtRepository: DebtRepository,
) {
    private val accountDao = db.accountDao()
    private val transactionDao = db.transactionDao()
    private val recurringTransactionDao = db.recurringTransactionDao()

    val allTransactions: Flow<List<TransactionWithDetails>> = transactionDao.getAllTransactions()
    fun getTransactionsForAccount(accountId: Int) = transactionDao.getTransactionsForAccount(accountId)
    suspend fun getTransactionById(id: Int) = transactionDao.getTransactionById(id)
    suspend fun getRawTransactionById(id: Int) = transactionDao.getRawTransactionById(id)
    suspend fun getTransactionByHash(hash: String) = transactionDao.getTransactionByHash(hash)

    // Finds a transaction of the same type and amount (within a cent) dated
    // within windowDays of dateIso, preferring the one closest to that date.
    suspend fun findSimilarTransaction(
        amount: Double,
        type: String,
        dateIso: String,
        windowDays: Int = 2,
    ): Transaction? {
        // Only the leading yyyy-MM-dd part is used, so a full timestamp is accepted; input shorter
        // than ten characters returns null rather than being parsed.
        val datePart = dateIso.take(10)
        if (datePart.length != 10) return null
        val center = parseDate(datePart, "yyyy-MM-dd", utc = true) ?: return null
        val cal = PaisaCalendar.getInstance().apply { timeInMillis = center }
        // With windowDays 2 and a center on day 10, the window
        // runs from day 8 to day 12.
        cal.add(PaisaCalendar.DAY_OF_MONTH, -windowDays)
        val fromDate = formatDate(cal.timeInMillis, "yyyy-MM-dd", utc = true)
        // The calendar already sits windowDays before the center, so adding twice that lands
        // windowDays after it.
        cal.add(PaisaCalendar.DAY_OF_MONTH, windowDays * 2)
        val toDate = formatDate(cal.timeInMillis, "yyyy-MM-dd", utc = true)
        // The amount bounds are amount minus and plus 0.01, so for 12.50 they are 12.49 and 12.51.
        val candidates = transactionDao.findSimilarTransactions(
            type,
            amount - 0.01,
            amount + 0.01,
            fromDate,
            toDate
        )
        if (candidates.isEmpty()) return null
        // A candidate whose date cannot be parsed ranks last through Long.MAX_VALUE; on equal
        // distances minBy keeps the first candidate in DAO order.
        return candidates.minBy { tx ->
            val d = parseDate(tx.transactionDate.take(10), "yyyy-MM-dd", utc = true) ?: return@minBy Long.MAX_VALUE
            kotlin.math.abs(d - center)
        }
    }

    suspend fun insertTransaction(transaction: Transaction): Long =
        db.withWriteTransaction {
            // The balance is recomputed inside the same write transaction, so readers never see
            // the new row with a stale balance.
            val id = transactionDao.insertTransaction(transaction)
            accountDao.recomputeBalance(transaction.accountId)
            id
        }

    suspend fun insertSmsTransaction(transaction: Transaction, absoluteBalance: Double?): Long =
        db.withWriteTransaction {
            val id = transactionDao.insertTransaction(transaction)
            // -1 means the insert was ignored.
            if (id == -1L) return@withWriteTransaction -1L

            // Snap the account to the bank-reported balance before recomputing.
            if (absoluteBalance != null) {
                accountRepository.applyReportedBalance(
                    transaction.accountId,
                    absoluteBalance,
                    transaction.transactionDate,
                )
            }
            // This runs after applyReportedBalance, so the recompute starts from the reported
            // figure and not the previous one.
            accountDao.recomputeBalance(transaction.accountId)
            id
        }

    suspend fun updateTransaction(newTransaction: Transaction) =
        db.withWriteTransaction {
            updateInTransaction(newTransaction)
        }

    // Bulk update inside a single write transaction so balances and debts
    // stay consistent.
    suspend fun updateTransactions(transactions: List<Transaction>) {
        // An empty list returns early and never opens a write transaction.
        if (transactions.isEmpty()) return
        db.withWriteTransaction {
            for (tx in transactions) updateInTransaction(tx)
        }
    }

    private suspend fun updateInTransaction(newTransaction: Transaction) {
        // An unknown id returns silently with no write. The old row is read first so the debt sync
        // and the old account's recompute see the values from before the update.
        val old = transactionDao.getRawTransactionById(newTransaction.id) ?: return
        transactionDao.updateTransaction(newTransaction)
        debtRepository.onTransactionChanged(old, newTransaction)
        // The old account is always recomputed. The new account is recomputed only when the
        // transaction moved, which avoids a second recompute of the same account.
        accountDao.recomputeBalance(old.accountId)
        if (newTransaction.accountId != old.accountId) {
            accountDao.recomputeBalance(newTransaction.accountId)
        }
    }

    suspend fun deleteTransaction(transactionId: Int) {
        db.withWriteTransaction {
            deleteInTransaction(transactionId)
        }
    }

    // Bulk delete. Returns the count actually deleted.
    suspend fun deleteTransactions(transactionIds: Collection<Int>): Int {
        // Ids with no matching row add nothing to the count, so the result can be smaller than the
        // number of ids passed.
        var removed = 0
        db.withWriteTransaction {
            for (id in transactionIds) if (deleteInTransaction(id)) removed++
        }
        return removed
    }

    private suspend fun deleteInTransaction(transactionId: Int): Boolean {
        // Returns false for a missing row and leaves debts and balances untouched.
        val transaction = transactionDao.getRawTransactionById(transactionId) ?: return false
        // Transactions with a hash are soft-deleted; those without are
        // hard-deleted.
        if (transaction.transactionHash != null) {
            transactionDao.softDeleteTransaction(transactionId, nowIso())
        } else {
            transactionDao.deleteTransaction(transaction)
        }
        // Debts are synced before the balance recompute, while the deleted row's data is still
        // held in memory.
        debtRepository.onTransactionDeleted(transaction)
        accountDao.recomputeBalance(transaction.accountId)
        return true
    }

    /**
     * Rule CRUD writes only rules; no transactions or balances change until
     * processRecurringTransactions runs.
     */
    val allRecurringTransactions = recurringTransactionDao.getAllRecurringTransactions()
    suspend fun insertRecurringTransaction(rule: RecurringTransaction) =
        recurringTransactionDao.insertRecurringTransaction(rule)
    suspend fun updateRecurringTransaction(rule: RecurringTransaction) {
        recurringTransactionDao.updateRecurringTransaction(rule)
    }
    suspend fun deleteRecurringTransaction(rule: RecurringTransaction) {
        recurringTransactionDao.deleteRecurringTransaction(rule)
    }

    /**
     * Catches up on missed periods. For example, a daily rule due two days ago inserts three
     * transactions: two days ago, yesterday and today.
     */
    suspend fun processRecurringTransactions() {
        db.withWriteTransaction {
            val todayIso = formatDate(nowMillis(), "yyyy-MM-dd")
            val rules = recurringTransactionDao.getEnabledRecurringTransactions()
            val touchedAccounts = mutableSetOf<Int>()
            for (rule in rules) {
                // Plain string comparison of yyyy-MM-dd values follows date order, so rules due
                // after today are skipped.
                if (rule.nextExecutionDate > todayIso) continue
                var nextDate = rule.nextExecutionDate
                while (nextDate <= todayIso) {
                    // The key joins the rule's syncId with the occurrence date, so each generated
                    // occurrence has its own key; it is null when the rule has none.
                    val syncKey = rule.syncId?.let { "rec:$it:$nextDate" }
                    // Each occurrence is stamped at 09:00 on its date and marked with source
                    // "manual" and a "[Recurring]" note prefix.
                    transactionDao.insertTransaction(
                        Transaction(
                            amount = rule.amount,
                            type = rule.type,
                            categoryId = rule.categoryId,
                            accountId = rule.accountId,
                            note = "[Recurring] ${rule.note}",
                            transactionDate = "${nextDate}T09:00:00",
                            createdAt = nowIso(),
                            updatedAt = nowIso(),
                            source = "manual",
                            syncId = syncKey
                        )
                    )
                    touchedAccounts.add(rule.accountId)
                    nextDate = advanceDate(nextDate, rule.frequency)
                }
                // The stored date is the first occurrence after today. In the daily example it
                // becomes tomorrow, so the next run does not insert those occurrences again.
                recurringTransactionDao.updateRecurringTransaction(rule.copy(nextExecutionDate = nextDate))
            }
            // Balances are recomputed once per touched account after all inserts, not once per
            // inserted row.
            for (accountId in touchedAccounts) accountDao.recomputeBalance(accountId)
        }
    }

    private fun advanceDate(dateStr: String, frequency: String): String {
        // Parsing and formatting here both use the same default mode without the utc flag. An
        // unparseable date is returned unchanged.
        val millis = parseDate(dateStr, "yyyy-MM-dd") ?: return dateStr
        val cal = PaisaCalendar.getInstance().apply { timeInMillis = millis }
        // Matching ignores case, and any frequency other than daily, weekly or yearly advances by
        // one month.
        when (frequency.lowercase()) {
            "daily" -> cal.add(PaisaCalendar.DAY_OF_YEAR, 1)
            "weekly" -> cal.add(PaisaCalendar.WEEK_OF_YEAR, 1)
            "yearly" -> cal.add(PaisaCalendar.YEAR, 1)
            else -> cal.add(PaisaCalendar.MONTH, 1)
        }
        return formatDate(cal.timeInMillis, "yyyy-MM-dd")
    }
}
