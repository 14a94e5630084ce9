/*
 * Exposes app-wide UI state by turning settings, navigator and privacy flows into StateFlows, and
 * owns the lock flag. Construction starts the navigator and privacy sessions, seeds the lock from
 * the first non-null settings, processes recurring transactions once, and refreshes widgets on
 * every account emission. Locking runs through lockApp, which checks AppLockGuard and the cached
 * settings, while unlockApp simply clears the flag. onReturnToForeground locks only when the guard
 * says it should.
 */
package codes.tashif.paisa.ui.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.NavTabs
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarEvent
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(
    private val platform: AppPlatform,
    accountRepository: AccountRepository,
    transactionRepository: TransactionRepository,
    settingsRepository: SettingsRepository,
    private val navigator: AppNavigator,
    private val privacySession: PrivacySession,
    private val lockGuard: AppLockGuard,
    snackbarManager: SnackbarManager,
) : ViewModel() {
    init {
        // Opens the navigator session for this instance.
        navigator.startSession()
        // Opens the balance-visibility session.
        viewModelScope.launch {
            privacySession.startSession()
        }
    }

    /**
     * Null until settings first load; upstream collection stops five seconds after the last
     * subscriber leaves, so brief resubscriptions keep it running.
     */
    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val navTabs: StateFlow<List<AppTab>> = settingsRepository.settings
        .map { NavTabs.parse(it?.navTabs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NavTabs.parse(null))

    val currentTab: StateFlow<AppTab> = navigator.currentTab
    val selectedTransactionId: StateFlow<Int?> = navigator.selectedTransactionId
    val pendingWidgetDestination: StateFlow<String?> = navigator.pendingWidgetDestination
    val balancesHidden: StateFlow<Boolean> = privacySession.balancesHidden

    /** Snackbar events from [SnackbarManager]. */
    val snackbarEvents: Flow<SnackbarEvent> = snackbarManager.events

    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()
    /**
     * Set on the first non-null settings, so later settings changes, such as toggling biometrics,
     * neither lock nor unlock a running session.
     */
    private var appLockSeeded = false

    init {
        // Seeds the lock state once, from the first non-null settings.
        viewModelScope.launch {
            settingsRepository.settings.collect { currentSettings ->
                if (currentSettings == null) return@collect
                if (!appLockSeeded) {
                    _isLocked.value = currentSettings.biometricEnabled
                    appLockSeeded = true
                }
            }
        }
        viewModelScope.launch {
            transactionRepository.processRecurringTransactions()
        }
        // Refreshes the widgets whenever the accounts change.
        viewModelScope.launch {
            accountRepository.allAccounts.collect {
                platform.refreshWidgets()
            }
        }
    }

    fun selectTab(tab: AppTab) = navigator.selectTab(tab)

    fun closeTransaction() = navigator.closeTransaction()

    fun requestWidgetDestination(destination: String?) =
        navigator.requestWidgetDestination(destination)

    fun consumeWidgetDestination() = navigator.consumeWidgetDestination()

    fun unlockApp() { _isLocked.value = false }

    /** Delegates to [AppLockGuard]. */
    fun onExternalActivityLaunched() = lockGuard.onExternalActivityLaunched()

    fun lockApp() {
        // Skips locking entirely while the guard reports an external activity as pending.
        if (lockGuard.isExternalActivityPending) return
        // Null before settings first arrive, in which case the app stays unlocked.
        val currentSettings = settings.value
        if (currentSettings?.biometricEnabled == true) _isLocked.value = true
    }

    fun onReturnToForeground() {
        // Locks only when the guard returns true, and lockApp still applies its own pending and
        // biometric checks.
        if (lockGuard.onReturnToForeground()) {
            lockApp()
        }
    }
}
