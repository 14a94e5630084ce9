/*
 * Maps each FullScreen value to its composable and hands every branch the same close callback,
 * which calls ShellState.close for that screen. ShellState is the shared state all callbacks
 * change. Two branches add cross-screen actions: statement import can switch to the AI screen, and
 * About can replay onboarding through a Koin-provided view model.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import codes.tashif.paisa.ui.ai.AiScreen
import codes.tashif.paisa.ui.backup.BackupScreen
import codes.tashif.paisa.ui.categories.CategoriesScreen
import codes.tashif.paisa.ui.categories.MerchantMappingsScreen
import codes.tashif.paisa.ui.onboarding.OnboardingViewModel
import codes.tashif.paisa.ui.settings.AboutScreen
import codes.tashif.paisa.ui.settings.AppearanceScreen
import codes.tashif.paisa.ui.settings.CurrencyScreen
import codes.tashif.paisa.ui.sms.SmsSetupScreen
import codes.tashif.paisa.ui.statement.StatementImportScreen
import org.koin.compose.viewmodel.koinViewModel

/**
 * Full-screen routes (settings/categories/ai/etc.) painted for the given [screen]. Each one closes
 * itself through [ShellState.close].
 */
@Composable
internal fun FullScreenHost(
    screen: FullScreen,
    state: ShellState,
    onExternalActivityLaunched: () -> Unit,
) {
    // Keyed on screen and state, so the same lambda is reused across recompositions until either
    // changes.
    val onClose: () -> Unit = remember(screen, state) { { state.close(screen) } }
    when (screen) {
        FullScreen.SMS_SETUP -> SmsSetupScreen(onBack = onClose, onExternalActivityLaunched = onExternalActivityLaunched)
        FullScreen.APPEARANCE -> AppearanceScreen(onClose = onClose)
        FullScreen.AI -> AiScreen(onBack = onClose)
        FullScreen.STATEMENT_IMPORT -> StatementImportScreen(
            onBack = onClose,
            onOpenAiSettings = remember(state) {
                {
                    // Names STATEMENT_IMPORT directly and closes it before opening AI.
                    state.close(FullScreen.STATEMENT_IMPORT)
                    state.open(FullScreen.AI)
                }
            },
        )
        FullScreen.MERCHANT_MAPPINGS -> MerchantMappingsScreen(onClose = onClose)
        FullScreen.CATEGORIES -> CategoriesScreen(onBack = onClose)
        FullScreen.CURRENCY -> CurrencyScreen(onClose = onClose)
        FullScreen.BACKUP -> BackupScreen(onBack = onClose)
        FullScreen.ABOUT -> {
            // Resolved only inside the ABOUT branch, so the view model is fetched only while About
            // is shown.
            val onboarding: OnboardingViewModel = koinViewModel()
            val closeTour = remember(onClose, onboarding) {
                {
                    // Closes About first, then resets onboarding.
                    onClose()
                    onboarding.resetOnboarding()
                }
            }
            AboutScreen(onBack = onClose, onReplayOnboarding = closeTour)
        }
    }
}
