/*
 * Picks the theme from stored settings and routes the whole app to a blank surface, the restore
 * screen, onboarding, a biometric lock gate or the main shell. PaisaApp reads settings and lock
 * state from AppViewModel; LockGate runs the biometric prompt and calls back into the model's
 * unlockApp on success.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.backup.BackupScreen
import codes.tashif.paisa.ui.lock.AppLockScreen
import codes.tashif.paisa.ui.lock.rememberBiometrics
import codes.tashif.paisa.ui.onboarding.OnboardingScreen
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun PaisaApp(model: AppViewModel = koinViewModel()) {
    val settings by model.settings.collectAsState()
    val locked by model.isLocked.collectAsState()

    // Only "light" and "dark" force a mode; any other value, including null settings, follows the
    // system setting.
    val dark = when (settings?.themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val palette = PaisaPalette.fromId(settings?.colorPalette)
    // These fallbacks apply only while settings are null, giving expressive on and the other
    // options off.
    PaisaTheme(darkTheme = dark, palette = palette, expressive = settings?.expressiveUi ?: true, amoled = settings?.amoledDark ?: false, highContrast = settings?.highContrast ?: false) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Settings not loaded yet — render a blank surface.
            val s = settings ?: run { Box(Modifier.fillMaxSize()); return@Surface }
            val onboardingDone = s.onboardingCompleted
            val biometricOn = s.biometricEnabled

            // While en route to onboarding, the user can branch into Restore (the
            // existing Backup screen) and back again.
            var restoring by remember { mutableStateOf(false) }

            when {
                !onboardingDone && restoring -> CenteredContent {
                    BackupScreen(onBack = { restoring = false })
                }
                !onboardingDone -> CenteredContent {
                    OnboardingScreen(onRestoreBackup = { restoring = true })
                }
                biometricOn && locked -> CenteredContent {
                    LockGate(onUnlocked = model::unlockApp)
                }
                else -> AppShell(model)
            }
        }
    }
}

@Composable
private fun LockGate(onUnlocked: () -> Unit) {
    val biometrics = rememberBiometrics()
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on biometrics and onUnlocked, so the unlock lambda is rebuilt only when either
    // changes.
    val unlock = remember(biometrics, onUnlocked) {
        {
            biometrics.authenticate(
                onSuccess = { error = null; onUnlocked() },
                onError = { msg -> error = msg },
                onFail = { error = "Authentication failed — try again" },
            )
        }
    }
    AppLockScreen(message = error, onUnlock = unlock, available = biometrics.available)
}
