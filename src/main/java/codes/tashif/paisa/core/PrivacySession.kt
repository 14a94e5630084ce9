package codes.tashif.paisa.core

import codes.tashif.paisa.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * App-scoped runtime switch for balance / amount visibility.
 *
 * Seeded at session start from the persisted `Settings.hideBalancesByDefault`.
 * Toggles within a session are runtime-only.
 */
class PrivacySession(private val settingsRepository: SettingsRepository) {

    /**
     * Starts hidden so amounts stay masked until settings arrive.
     */
    private val _balancesHidden = MutableStateFlow(true)
    /** Initial value is `true` until the first non-null `settings` emission lands. */
    val balancesHidden: StateFlow<Boolean> = _balancesHidden.asStateFlow()

    /** Flip the visibility flag. */
    fun toggle() { _balancesHidden.value = !_balancesHidden.value }

    /** Set the visibility flag explicitly. */
    fun set(hidden: Boolean) { _balancesHidden.value = hidden }

    /**
     * Mint a fresh session's initial state: mask immediately, then wait for
     * the first non-null settings and apply the persisted default.
     */
    suspend fun startSession() {
        // Mask first, so a new session never shows amounts while settings are still loading.
        _balancesHidden.value = true
        // Suspends until settings are non-null. Only the first value is applied, so later settings
        // changes leave this session alone.
        val settings = settingsRepository.settings.filterNotNull().first()
        _balancesHidden.value = settings.hideBalancesByDefault
    }
}
