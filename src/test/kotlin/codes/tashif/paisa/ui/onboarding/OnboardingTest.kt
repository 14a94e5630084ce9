package codes.tashif.paisa.ui.onboarding

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The manifest declares no bare ComponentActivity; register one before the rule launches it. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val repo = SettingsRepository(db)
    private val navigator = AppNavigator()
    private val viewModel = OnboardingViewModel(repo, navigator)

    private fun stored(): Settings = runBlocking { repo.getSettings()!! }

    /** Lets the view model's writes land (they resume on the main looper) until [done]. */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    @Test
    fun firstLaunchWalksTheStepsSavesTheChoicesAndCompletes() {
        assertEquals(false, stored().onboardingCompleted)
        var restore = false
        var finished = false
        compose.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false) {
                OnboardingScreen(onFinished = { finished = true }, onRestoreBackup = { restore = true }, viewModel = viewModel)
            }
        }
        compose.onNodeWithText("Restore from a backup").performClick()
        assertTrue(restore)

        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("Euro").performScrollTo().performClick()
        settle { stored().currency == "€" }
        compose.onNodeWithText("Continue").performClick()
        // Each edit reads and writes the row on its own, as a user's separate taps do: let one land first
        compose.onNodeWithText("Dark").performClick()
        settle { stored().themeMode == "dark" }
        compose.onNodeWithText("Green").performClick()
        settle { stored().let { it.themeMode == "dark" && it.colorPalette == "green" } }
        compose.onNodeWithText("Continue").performClick()
        // SMS access not granted: continuing is the quiet path
        compose.onNodeWithText("Continue without importing").performClick()
        compose.onNodeWithText("Add a transaction").performClick()

        settle { stored().onboardingCompleted }
        assertTrue(finished)
        assertEquals("add_transaction", navigator.pendingWidgetDestination.value)

        // About's "Run setup again"
        viewModel.resetOnboarding()
        settle { !stored().onboardingCompleted }
    }
}
