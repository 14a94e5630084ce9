package codes.tashif.paisa.ui.lock

import android.app.Application
import android.content.pm.ActivityInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.ui.settings.PrivacySecuritySection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The app lock through androidx.biometric, with Robolectric's biometric shadows as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLockTest {
    private val compose = createAndroidComposeRule<FragmentActivity>()

    /** A device with a screen lock; the bare FragmentActivity registered for the rule. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = FragmentActivity::class.java.name; packageName = app.packageName },
            )
            Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        }
    }).around(compose)

    @Test
    fun turningTheLockOnNeedsASuccessfulPrompt() {
        var enabled = false
        val messages = mutableListOf<String>()
        compose.setContent {
            PrivacySecuritySection(
                hideByDefault = true,
                biometricEnabled = enabled,
                onSetHideBalancesByDefault = {},
                onSetBiometricLockEnabled = { enabled = it },
                onShowMessage = { messages += it },
            )
        }
        compose.onNodeWithText("App lock").performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
        assertFalse(enabled)
        assertEquals(listOf("Cancelled"), messages)

        compose.onNodeWithText("App lock").performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertTrue(enabled)
    }

    @Test
    fun lockScreenPromptsOnShowAndUnlocksOnSuccess() {
        var locked by mutableStateOf(true)
        compose.setContent {
            val biometrics = rememberBiometrics()
            if (locked) {
                AppLockScreen(
                    message = null,
                    onUnlock = { biometrics.authenticate(onSuccess = { locked = false }, onError = {}) },
                    available = biometrics.available,
                )
            }
        }
        compose.onNodeWithText("Paisa is locked").assertExists()
        compose.waitForIdle()
        // no tap: the prompt opened by itself
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertFalse(locked)
        compose.onNodeWithText("Paisa is locked").assertDoesNotExist()
    }
}
