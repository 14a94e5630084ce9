/*
 * Exposes the accounts, each account's transactions and the settings as StateFlows for the
 * accounts screens, and turns UI actions into account-repository writes. The read flows share one
 * pattern: stateIn keeps the repository query running while something collects it and for 5
 * seconds after the last collector leaves, and shows a placeholder (empty list, empty map or null)
 * until the first emission. Transactions are grouped by accountId, so an account with no
 * transactions has no key in the map rather than an empty list. Each write is launched in
 * viewModelScope, and where a snackbar follows, it is shown only after the repository call returns
 * normally.
 */
package codes.tashif.paisa.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AccountsViewModel(
    private val accountRepository: AccountRepository,
    transactionRepository: TransactionRepository,
    settingsRepository: SettingsRepository,
    private val navigator: AppNavigator,
    private val snackbarManager: SnackbarManager,
    // Taken for the Koin factory's argument order; nothing on this tab masks balances.
    @Suppress("UNUSED_PARAMETER") privacySession: PrivacySession,
) : ViewModel() {

    /**
     * The 5000 ms grace period lets a brief gap in collection, such as the UI being recreated,
     * reuse the running query instead of restarting it. Until the first emission the list is
     * empty, so "empty" can also mean "not loaded yet".
     */
    val accounts: StateFlow<List<Account>> = accountRepository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Each account's transactions, newest first as the repository lists them. */
    val transactionsByAccount: StateFlow<Map<Int, List<TransactionWithDetails>>> =
        transactionRepository.allTransactions.map { all -> all.groupBy { it.accountId } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** Null until settings first load. */
    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Navigation is delegated straight to the navigator and runs synchronously, with no coroutine.
     */
    fun openTransaction(id: Int) = navigator.openTransaction(id)

    fun addAccount(account: Account) {
        viewModelScope.launch {
            // The snackbar waits for the insert to return; if the insert throws, the coroutine
            // ends before the snackbar is shown.
            accountRepository.insertAccount(account)
            snackbarManager.show("Account added")
        }
    }

    fun renameAccount(account: Account, name: String) {
        // Only surrounding whitespace is removed here, and there is no blank check;
        // RenameAccountDialog enables Save only for a non-blank, changed name.
        viewModelScope.launch { accountRepository.renameAccount(account.id, name.trim()) }
    }

    fun setDefaultAccount(account: Account) {
        viewModelScope.launch { accountRepository.setDefaultAccount(account.id) }
    }

    fun updateAccountBalance(account: Account, balance: Double) {
        viewModelScope.launch { accountRepository.updateCurrentBalance(account.id, balance) }
    }

    fun reorderAccounts(orderedIds: List<Int>) {
        viewModelScope.launch { accountRepository.reorderAccounts(orderedIds) }
    }

    fun deleteAccountCascade(account: Account) {
        viewModelScope.launch {
            accountRepository.deleteAccountCascade(account)
            // The message uses the name held by the passed-in Account object, which is still
            // available after the row is deleted.
            snackbarManager.show("${account.name} deleted")
        }
    }

    fun deleteAccountsCascade(accounts: List<Account>) {
        viewModelScope.launch {
            accountRepository.deleteAccountsCascade(accounts)
            // A single account gives "Account deleted"; any other size gives the count, for
            // example 3 gives "3 accounts deleted" and an empty list gives "0 accounts deleted".
            snackbarManager.show(if (accounts.size == 1) "Account deleted" else "${accounts.size} accounts deleted")
        }
    }

    fun mergeAccounts(targetId: Int, sourceIds: List<Int>) {
        viewModelScope.launch {
            accountRepository.mergeAccounts(targetId, sourceIds)
            snackbarManager.show("Accounts merged")
        }
    }

    fun autoMergeDuplicateAccounts() {
        viewModelScope.launch {
            // The repository returns how many accounts were removed, and that count picks the
            // message: 0 gives the "none found" text, 1 the singular, and for example 4 gives
            // "Merged 4 duplicate accounts".
            val removed = accountRepository.autoMergeDuplicateAccounts()
            snackbarManager.show(
                when (removed) {
                    0 -> "No duplicate accounts found"
                    1 -> "Merged 1 duplicate account"
                    else -> "Merged $removed duplicate accounts"
                },
            )
        }
    }
}
