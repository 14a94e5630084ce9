package codes.tashif.paisa.data.repository

import androidx.room3.withWriteTransaction
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class AccountRepository(private val db: AppDatabase) {
    private val accountDao = db.accountDao()
    private val transactionDao = db.transactionDao()

    val allAccounts: Flow<List<Account>> = accountDao.getAllAccounts()

    suspend fun getAccountById(id: Int): Account? = accountDao.getAccountById(id)

    suspend fun getAccountByName(name: String): Account? = accountDao.getAccountByName(name)

    suspend fun getAccountByBankAndLast4(bankName: String, accountLast4: String): Account? =
        accountDao.getAccountByBankAndLast4(bankName, accountLast4)

    suspend fun getAccountByBankName(bankName: String): Account? =
        accountDao.getAccountByBankName(bankName)

    suspend fun getAccountByBankWithoutLast4(bankName: String): Account? =
        accountDao.getAccountByBankWithoutLast4(bankName)

    /**
     * Delete the account together with its transactions.
     */
    suspend fun deleteAccountCascade(account: Account) {
        accountDao.deleteTransactionsForAccount(account.id)
        accountDao.deleteAccount(account)
    }

    /** Cascade-delete several accounts atomically. */
    suspend fun deleteAccountsCascade(accounts: List<Account>) {
        // An empty list returns without opening a write transaction.
        if (accounts.isEmpty()) return
        db.withWriteTransaction {
            accounts.forEach {
                accountDao.deleteTransactionsForAccount(it.id)
                accountDao.deleteAccount(it)
            }
        }
    }

    /** Make [accountId] the only default account. */
    suspend fun setDefaultAccount(accountId: Int) {
        accountDao.clearDefaultAccount()
        accountDao.markDefaultAccount(accountId)
    }

    /** Persist a new display order; each account's order is its index in [orderedIds]. */
    suspend fun reorderAccounts(orderedIds: List<Int>) {
        // Order is zero-based. Example: [5, 2, 8] gives 5→0, 2→1, 8→2.
        orderedIds.forEachIndexed { index, id ->
            accountDao.setAccountOrder(id, index)
        }
    }

    /**
     * Collapse already-duplicated accounts — the same bank+account+type present as
     * more than one row. Keeps the lowest-id row per identity and merges the rest in
     * via [mergeAccounts], reassigning their transactions. Returns how many
     * duplicate rows were removed.
     */
    suspend fun autoMergeDuplicateAccounts(): Int {
        var removed = 0
        // Takes a single snapshot of the accounts, not a live stream.
        accountDao.getAllAccounts().first()
            .groupBy { Triple(it.bankName ?: it.name, it.accountLast4, it.type) }
            .values
            .filter { it.size > 1 }
            .forEach { group ->
                val target = group.minByOrNull { it.id } ?: return@forEach
                // Example: ids [3, 7, 9] give target 3 and sources [7, 9], so removed grows by 2.
                val sourceIds = group.map { it.id } - target.id
                mergeAccounts(target.id, sourceIds)
                removed += group.size - 1
            }
        return removed
    }

    suspend fun insertAccount(account: Account): Long = db.withWriteTransaction {
        // Without a balance anchor, the opening balance is the anchor and seeds the current balance.
        val seeded = if (account.balanceAnchorAt.isEmpty()) {
            account.copy(currentBalance = account.openingBalance, balanceAnchor = account.openingBalance)
        } else account
        val id = accountDao.insertAccount(seeded)
        // The Long row id is narrowed to Int to match the account id type.
        accountDao.recomputeBalance(id.toInt())
        id
    }

    suspend fun updateAccount(account: Account) {
        db.withWriteTransaction {
            accountDao.updateAccount(account)
            accountDao.recomputeBalance(account.id)
        }
    }

    /** Rename only. */
    suspend fun renameAccount(accountId: Int, name: String) {
        accountDao.renameAccount(accountId, name)
    }

    /**
     * The user-facing balance write. Adopts [balance] as the anchor at the later of
     * now and the account's newest transaction date, then recomputes.
     */
    suspend fun updateCurrentBalance(accountId: Int, balance: Double) {
        db.withWriteTransaction {
            val newest = accountDao.getNewestTransactionDate(accountId) ?: ""
            val now = nowIso()
            // Timestamps compare as strings, which matches time order only while both use the same
            // ISO format. With no transactions, newest is "", so now always wins.
            accountDao.setBalanceAnchor(accountId, balance, if (newest > now) newest else now)
            accountDao.recomputeBalance(accountId)
        }
    }

    /**
     * A source reported the account balance ([at] = that moment's time): adopt it
     * as the anchor. Only ever moves the anchor *forward* — an older report than
     * the current anchor is ignored.
     */
    suspend fun applyReportedBalance(accountId: Int, balance: Double, at: String) {
        db.withWriteTransaction {
            val account = accountDao.getAccountById(accountId) ?: return@withWriteTransaction
            // An account with no anchor has an empty balanceAnchorAt, so every report passes. A
            // report with the same timestamp as the anchor is applied again, not skipped.
            if (at < account.balanceAnchorAt) return@withWriteTransaction // stale report
            accountDao.setBalanceAnchor(accountId, balance, at)
            accountDao.recomputeBalance(accountId)
        }
    }

    /**
     * Safe delete — refuses (returns false) when transactions already reference the
     * account.
     */
    suspend fun deleteAccount(account: Account): Boolean {
        if (transactionDao.getTransactionCountForAccount(account.id) > 0) return false
        accountDao.deleteAccount(account)
        return true
    }

    /**
     * Collapse several duplicate accounts into one. Every transaction that
     * referenced a source is re-pointed at [targetId] atomically;
     * the source rows are then removed and the target's balance recomputed.
     */
    suspend fun mergeAccounts(targetId: Int, sourceIds: List<Int>) {
        // Dropping targetId keeps the target from being deleted as its own source. Duplicate ids
        // collapse to one.
        val ids = sourceIds.filter { it != targetId }.distinct()
        if (ids.isEmpty()) return
        val target = accountDao.getAccountById(targetId) ?: return
        // Ids with no matching row are skipped here. If none exist, nothing is touched.
        val sources = ids.mapNotNull { accountDao.getAccountById(it) }
        if (sources.isEmpty()) return
        db.withWriteTransaction {
            // Transactions are re-pointed before the source rows are deleted, so none still
            // references a deleted account.
            accountDao.reassignTransactions(ids, targetId)
            // Recurring transactions follow too.
            accountDao.reassignRecurringTransactions(ids, targetId)
            // Anchor at the target's latest reported balance, else at its current
            // balance as of its newest transaction.
            val reported = latestReportedBalance(targetId)
            // Without a reported balance, the target's stored current balance is anchored at its
            // newest transaction date, or at "" when it has none.
            val (topUp, anchorAt) = if (reported != null) reported
                else target.currentBalance to (accountDao.getNewestTransactionDate(targetId) ?: "")
            // Keep target's bank/last4/credit limit if it has them, else adopt any source's.
            accountDao.updateAccount(
                target.copy(
                    currentBalance = topUp,
                    balanceAnchor = topUp,
                    balanceAnchorAt = anchorAt,
                    bankName = target.bankName ?: sources.firstNotNullOfOrNull { it.bankName },
                    accountLast4 = target.accountLast4
                        ?: sources.firstNotNullOfOrNull { it.accountLast4 },
                    creditLimit = target.creditLimit
                        ?: sources.firstNotNullOfOrNull { it.creditLimit },
                )
            )
            sources.forEach { accountDao.deleteAccount(it) }
            accountDao.recomputeBalance(targetId)
        }
    }

    /**
     * Balance and date of [accountId]'s latest transaction that carries a reported
     * balance, or null if there is none.
     */
    private suspend fun latestReportedBalance(accountId: Int): Pair<Double, String>? {
        val latest = transactionDao.getLatestWithBalance(accountId) ?: return null
        // A transaction without balanceAfter counts as having no reported balance.
        return (latest.balanceAfter ?: return null) to latest.transactionDate
    }
}
