package codes.tashif.paisa.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-scoped navigation state.
 *
 * Owns the *selected tab* (selection, not a back-stack) so any screen can
 * switch tabs through [selectTab].
 */
class AppNavigator {
    /**
     * Starts on Home, which is the same value startSession resets to.
     */
    private val _currentTab = MutableStateFlow(AppTab.HOME)
    val currentTab: StateFlow<AppTab> = _currentTab.asStateFlow()

    /**
     * Null means no transaction is open.
     */
    private val _selectedTransactionId = MutableStateFlow<Int?>(null)
    val selectedTransactionId: StateFlow<Int?> = _selectedTransactionId.asStateFlow()

    /**
     * A widget-tap destination waiting to be applied. Null when there is no
     * pending widget navigation.
     */
    private val _pendingWidgetDestination = MutableStateFlow<String?>(null)
    val pendingWidgetDestination: StateFlow<String?> = _pendingWidgetDestination.asStateFlow()

    fun selectTab(tab: AppTab) {
        // StateFlow skips equal values, so reselecting the current tab emits nothing.
        _currentTab.value = tab
    }

    fun openTransaction(id: Int) {
        _selectedTransactionId.value = id
    }

    fun closeTransaction() {
        _selectedTransactionId.value = null
    }

    /** Queue a widget-tap destination, replacing any not-yet-consumed one. */
    fun requestWidgetDestination(destination: String?) {
        // A null destination is ignored and never clears a queued one. Only
        // consumeWidgetDestination clears it.
        if (destination != null) _pendingWidgetDestination.value = destination
    }

    /** Clear the queued destination once it has been handled. */
    fun consumeWidgetDestination() {
        _pendingWidgetDestination.value = null
    }

    /**
     * Reset navigator state for a fresh app session: back to Home, no open
     * transaction, and any pending widget navigation dropped.
     */
    fun startSession() {
        // All three flows are reset so a new session carries nothing over from the previous one.
        _currentTab.value = AppTab.HOME
        _selectedTransactionId.value = null
        _pendingWidgetDestination.value = null
    }
}
