/*
 * Exposes stored settings to the onboarding screens and turns each user choice into an
 * asynchronous settings update. Completing onboarding also hands a destination to the navigator
 * before the completion flag is written.
 */
package codes.tashif.paisa.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val settingsRepository: SettingsRepository,
    private val navigator: AppNavigator,
) : ViewModel() {

    /**
     * The value is null until the repository first emits. Collection stays active for five seconds
     * after the last subscriber leaves.
     */
    val settings = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setCurrency(symbol: String) = edit { copy(currency = symbol) }

    fun setThemeMode(mode: String) = edit { copy(themeMode = mode) }

    fun setPalette(id: String) = edit { copy(colorPalette = id) }

    fun completeOnboarding(destination: String? = null) {
        // Runs synchronously, before the launched coroutine saves the flag.
        navigator.requestWidgetDestination(destination)
        edit { copy(onboardingCompleted = true) }
    }

    fun resetOnboarding() = edit { copy(onboardingCompleted = false) }

    private fun edit(change: Settings.() -> Settings) {
        // Returns immediately, and the repository receives the change function rather than a
        // finished Settings.
        viewModelScope.launch { settingsRepository.update(change) }
    }
}
