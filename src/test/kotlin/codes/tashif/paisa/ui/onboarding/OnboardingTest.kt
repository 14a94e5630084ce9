/*
 * Runs the onboarding screen in a Robolectric JVM against a real view model, and the test also
 * holds that view model's settings repository and navigator so it can read back what the screen
 * caused. The chained rule registers the bare activity before the Compose rule launches it. The
 * test then clicks through the steps and polls the stored settings until onboarding is marked
 * complete. Last, it checks that the finish callback ran and that the chosen destination waits on
 * the navigator.
 */
package codes.tashif.paisa.ui.onboarding

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    /**
     * Not a rule by itself: it runs only as the inner link of the chain below.
     */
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
        // Polls about every 20 ms for at most 10 s, running the main looper between polls; when
        // time runs out, check throws IllegalStateException with "timed out".
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /** The steps, choices and restore branch are shown through the app (SettingsJobsAppTest); here a Done shortcut. */
    @Test
    fun aDoneShortcutCompletesAndAsksForItsDestination() {
        var finished = false
        compose.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false) {
                OnboardingScreen(onFinished = { finished = true }, viewModel = viewModel)
            }
        }
        listOf("Get started", "Continue", "Continue", "Continue without importing", "Add a transaction")
            .forEach { compose.onNodeWithText(it).performClick() }
        // The completion write lands asynchronously, so asserting before this poll would race it.
        settle { stored().onboardingCompleted }
        assertTrue(finished)
        assertEquals("add_transaction", navigator.pendingWidgetDestination.value)
    }
}
