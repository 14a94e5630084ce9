/*
 * Holds the state for the debts screen: the list of people with balances, the app settings, and
 * the ledger entries of whichever person is open. The open person's entries are derived from
 * _openDebtPersonId, so setting that id is all it takes to switch or close the ledger.
 * returnDestination is set only when a ledger is opened from a transaction, and closeDebtPerson
 * uses it to go back to that transaction on its original tab. Each action hands its work to
 * DebtRepository in viewModelScope, and some then show a snackbar once the repository call
 * returns.
 */
package codes.tashif.paisa.ui.debts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.DebtEntry
import codes.tashif.paisa.data.DebtPerson
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.data.repository.SettingsRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * UI state holder for debts — people and their entries.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DebtsViewModel(
    private val debtRepository: DebtRepository,
    settingsRepository: SettingsRepository,
    private val navigator: AppNavigator,
    private val snackbarManager: SnackbarManager,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow running for 5 seconds after the last
     * collector leaves, so a collector that returns within that window reuses it. The list is
     * empty until the first emission.
     */
    val debtPeople: StateFlow<List<DebtPersonBalance>> = debtRepository.debtPeople
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means the settings have not been emitted yet, not that there are none.
     */
    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _openDebtPersonId = MutableStateFlow<Int?>(null)
    val openDebtPersonId: StateFlow<Int?> = _openDebtPersonId.asStateFlow()

    /**
     * flatMapLatest cancels the previous person's entries flow whenever the id changes. A null id
     * yields an empty list, so a closed ledger shows no stale entries.
     */
    val openDebtEntries: StateFlow<List<DebtEntry>> = _openDebtPersonId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else debtRepository.debtEntries(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** A ledger opened as a "back here" from a transaction, if any (its transaction id + originating tab). */
    private var returnDestination: Pair<Int, AppTab>? = null

    /**
     * Clears returnDestination so that a ledger opened directly does not jump back to an earlier
     * transaction when it closes.
     */
    fun openDebtPerson(id: Int?) { returnDestination = null; _openDebtPersonId.value = id }

    /**
     * Opens a person's ledger from the transaction with [transactionId], closing that transaction;
     * closing the ledger reopens it on its original tab.
     */
    fun openDebtPersonFromTransaction(personId: Int, transactionId: Int) {
        // The current tab must be read before selectTab(AppTab.DEBTS) below, or the remembered tab
        // would always be DEBTS.
        returnDestination = transactionId to navigator.currentTab.value
        _openDebtPersonId.value = personId
        navigator.closeTransaction()
        navigator.selectTab(AppTab.DEBTS)
    }

    /** Closes the open ledger — returning to its transaction, or back to the ledger list. */
    fun closeDebtPerson() {
        // Reads and clears returnDestination before navigating, so a second close just returns to
        // the list.
        val back = returnDestination
        returnDestination = null
        _openDebtPersonId.value = null
        // The original tab is selected before the transaction is reopened on it.
        if (back != null) { navigator.selectTab(back.second); navigator.openTransaction(back.first) }
    }

    // ── Actions ────────────────────────────────────────────────────────────

    fun addDebtPerson(name: String, startingAmount: Double) {
        viewModelScope.launch {
            debtRepository.addDebtPerson(name, startingAmount)
            // The snackbar uses the trimmed name.
            snackbarManager.show("Added ${name.trim()}")
        }
    }

    fun addDebtEntry(personId: Int, amount: Double, note: String) {
        viewModelScope.launch { debtRepository.addDebtEntry(personId, amount, note) }
    }

    /** Updates an existing entry's amount, note and date. */
    fun updateDebtEntry(id: Int, amount: Double, note: String, entryDate: String) {
        viewModelScope.launch {
            debtRepository.updateDebtEntry(id, amount, note, entryDate)
        }
    }

    /** Opens the transaction a debt entry is linked to, if it still exists. */
    fun openLinkedTransaction(transactionSyncId: String) {
        viewModelScope.launch {
            val id = debtRepository.transactionIdForSyncId(transactionSyncId)
            // A null id means no transaction matches this sync id.
            if (id != null) navigator.openTransaction(id) else snackbarManager.show("That transaction is gone")
        }
    }

    /** Records a bill split across the given shares. */
    fun recordBillSplit(shares: List<DebtShare>, note: String, entryDate: String) {
        viewModelScope.launch {
            debtRepository.recordBillSplit(shares, note, entryDate)
            snackbarManager.show("Split recorded")
        }
    }

    fun deleteDebtEntry(id: Int) {
        viewModelScope.launch { debtRepository.deleteDebtEntry(id) }
    }

    fun settleDebt(person: DebtPerson) {
        viewModelScope.launch {
            debtRepository.settleDebt(person.id)
            snackbarManager.show("Settled up with ${person.name}")
        }
    }

    fun renameDebtPerson(person: DebtPerson, name: String) {
        viewModelScope.launch { debtRepository.renameDebtPerson(person, name) }
    }

    fun deleteDebtPerson(person: DebtPerson) {
        viewModelScope.launch {
            // The open ledger is closed before the person is deleted, so the screen does not keep
            // pointing at a person who is gone.
            if (_openDebtPersonId.value == person.id) _openDebtPersonId.value = null
            debtRepository.deleteDebtPerson(person)
            snackbarManager.show("Removed ${person.name}")
        }
    }
}
