/*
 * Exposes the home screen's data as StateFlows built from repository flows, each starting from an
 * empty or null value. Search text and filters live in two private mutable flows. The set and
 * clear methods write to them, and filteredTransactions recomputes the list whenever either flow
 * or the transactions change. homeSummary folds accounts, transactions and settings into totals
 * for the current calendar month. Tab, transaction and privacy actions are passed on to the shared
 * navigator and privacy session.
 */
package codes.tashif.paisa.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.platform.nowMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Home screen state: computes bank/card totals and income/expense for the current month,
 * plus the searchable, filterable transaction list.
 */
class HomeViewModel(
    accountRepository: AccountRepository,
    categoryRepository: CategoryRepository,
    transactionRepository: TransactionRepository,
    debtRepository: DebtRepository,
    settingsRepository: SettingsRepository,
    private val navigator: AppNavigator,
    private val privacySession: PrivacySession
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream flow running for 5 seconds after the last collector
     * leaves, so a brief gap between collectors does not restart the repository query.
     */
    val accounts: StateFlow<List<Account>> = accountRepository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val categories: StateFlow<List<Category>> = categoryRepository.getAllCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val transactions: StateFlow<List<TransactionWithDetails>> =
        transactionRepository.allTransactions
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val debtPeople: StateFlow<List<DebtPersonBalance>> = debtRepository.debtPeople
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Passed through without stateIn because PrivacySession already supplies a StateFlow, so every
     * holder sees the same hidden state.
     */
    val balancesHidden: StateFlow<Boolean> = privacySession.balancesHidden

    // ---- Ledger search & filters ----

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _txFilters = MutableStateFlow(TxFilters())
    val txFilters: StateFlow<TxFilters> = _txFilters.asStateFlow()

    /** Transactions after applying both the search query and active filters. */
    val filteredTransactions: StateFlow<List<TransactionWithDetails>> =
        kotlinx.coroutines.flow.combine(transactions, _searchQuery, _txFilters) { txs, query, f ->
            val q = query.trim()
            // A null result means no date filter; otherwise first and second are inclusive bounds
            // compared as strings.
            val bounds = f.dateBounds()
            txs.filter { t ->
                if (f.type != null && t.type != f.type) return@filter false
                // An empty set means no restriction on that field; the account and source checks
                // below follow the same rule.
                if (f.categoryIds.isNotEmpty() && t.categoryId !in f.categoryIds) return@filter false
                if (f.accountIds.isNotEmpty() && t.accountId !in f.accountIds) return@filter false
                if (f.sources.isNotEmpty() && t.source !in f.sources) return@filter false
                if (bounds != null) {
                    // Keeps the first 10 characters, the yyyy-MM-dd part of the date. Plain string
                    // comparison then orders days correctly only if stored dates use that
                    // zero-padded form.
                    val day = t.transactionDate.take(10)
                    if (day < bounds.first || day > bounds.second) return@filter false
                }
                if (f.minAmount != null && t.amount < f.minAmount) return@filter false
                if (f.maxAmount != null && t.amount > f.maxAmount) return@filter false
                // The text match runs after the cheaper field checks. A query of only spaces trims
                // to empty and matches every transaction.
                if (q.isNotEmpty() && !matchesQuery(t, q)) return@filter false
                true
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun setTxFilters(filters: TxFilters) { _txFilters.value = filters }
    /**
     * Clears the search text as well as the filters, so the full list returns.
     */
    fun clearTxFilters() {
        _txFilters.value = TxFilters()
        _searchQuery.value = ""
    }

    private fun matchesQuery(tx: TransactionWithDetails, query: String): Boolean {
        // listOfNotNull drops absent fields. The amount appears twice, once from toString() and
        // once through formatFixed with 0, so typed numbers can match either form.
        val fields = listOfNotNull(
            tx.merchantName, tx.note, tx.categoryName,
            tx.accountName, tx.bankName, tx.reference,
            tx.amount.toString(), formatFixed(tx.amount, 0)
        )
        // Case-insensitive substring match; a hit in any single field keeps the transaction.
        return fields.any { it.contains(query, ignoreCase = true) }
    }

    /**
     * Balance, current-month income/expense and credit card totals.
     */
    val homeSummary: StateFlow<HomeSummary> = combine(accounts, transactions, settings) { acc, tx, settings ->
        val currency = settings?.currency ?: "₹"
        // Only accounts whose type is exactly "Credit Card" count as cards; every other type adds
        // to the bank balance.
        val (credit, bank) = acc.partition { it.type == "Credit Card" }
        // The month key comes from the clock only when an input flow emits, so the summary does
        // not roll over to a new month by itself.
        val monthKey = formatDate(nowMillis(), "yyyy-MM")
        // A prefix match on the yyyy-MM key selects this month's transactions.
        val monthTx = tx.filter { it.transactionDate.startsWith(monthKey) }
        val totalBalance = bank.sumOf { it.currentBalance }
        val monthlyIncome = monthTx.filter { it.type == "income" }.sumOf { it.amount }
        val monthlyExpense = monthTx.filter { it.type == "expense" }.sumOf { it.amount }
        // Card balances are negated before summing, so -500 and +100 give 400 outstanding. A net
        // overpayment would give a negative total, which is clamped to 0.
        val cardOutstanding = credit.sumOf { -it.currentBalance }.coerceAtLeast(0.0)
        // Cards without a limit add 0.
        val totalCreditLimit = credit.sumOf { it.creditLimit ?: 0.0 }

        HomeSummary(
            totalBalance = totalBalance,
            monthIncome = monthlyIncome,
            monthExpense = monthlyExpense,
            currency = currency,
            creditCardDebt = cardOutstanding,
            creditCardLimit = totalCreditLimit,
            creditCards = credit
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeSummary())

    /** The transaction currently selected in the shared navigation state. */
    val selectedTransactionId: StateFlow<Int?> = navigator.selectedTransactionId

    /** Flip the shared privacy state. See [PrivacySession]. */
    fun toggleBalancesHidden() = privacySession.toggle()

    fun selectTab(tab: AppTab) = navigator.selectTab(tab)
    fun openTransaction(id: Int) = navigator.openTransaction(id)
}
