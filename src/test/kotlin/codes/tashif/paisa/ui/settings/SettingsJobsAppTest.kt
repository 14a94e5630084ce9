/*
 * Drives the whole app through PaisaAppRule as a user would, in a 411×891 dp window: tabs, More
 * entries, onboarding with its restore branch, theme, palette, currency, app lock, About and
 * keyboard shortcuts. openMore reaches a hub entry through the More tab, chosen waits for a pick
 * to show, and colourBeside samples one pixel from a screenshot of the root. The tests that sample
 * pixels run in Robolectric's native graphics mode, so drawing yields real pixels.
 */
package codes.tashif.paisa.ui.settings

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import codes.tashif.paisa.BuildConfig
import codes.tashif.paisa.PaisaAppRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The shell's tabs, the More hub and its settings screens, onboarding, the app lock and About, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /** Opens the More tab's entry [entry], scrolling the hub to it. */
    private fun openMore(entry: String) {
        // "Privacy & security" only marks that the hub is up; the entry is scrolled into view
        // because it may lie below the window, and waitForIdle lets the opened screen compose
        // before the caller's next step.
        app.click("More")
        app.waitFor("Privacy & security")
        app.nodes(entry).onFirst().performScrollTo().performClick()
        app.compose.waitForIdle()
    }

    /** Waits until a node like [matcher] shows (a pick landed). */
    private fun chosen(matcher: SemanticsMatcher) = app.compose.waitUntil(10_000) { app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The colour drawn [dx] dp left of the text [text] (or at the window's left edge when [dx] is null). */
    private fun colourBeside(text: String, dx: Float? = null): Color {
        val bounds = app.nodes(text, substring = true).onFirst().fetchSemanticsNode().boundsInRoot
        // Bounds are in root pixels, so dx is scaled by the density: text starting at 40 px with
        // dx = 8 at density 2 samples x = 24; with no dx, x = 2 reads the window's edge on the
        // text's row.
        val x = if (dx == null) 2f else bounds.left - dx * app.compose.density.density
        return app.compose.onRoot().captureToImage().toPixelMap()[x.toInt(), bounds.center.y.toInt()]
    }

    @Test
    fun everyTabAndMoreEntryOpensItsScreen() {
        app.onboard()
        mapOf("Analytics" to "No analytics yet", "Budgets" to "No budgets yet", "Accounts" to "Bank Account", "Home" to "Total balance")
            .forEach { (tab, content) -> app.click(tab); app.waitFor(content) }
        openMore("Debts") // hidden from the bar, listed under Screens
        app.waitFor("Nobody owes anything")
        val screens = listOf("SMS import", "Import statement", "Backup", "AI", "Merchant rules", "Categories", "Currency", "Appearance", "About")
        // Each screen must replace the hub under its exact title before Back returns to the hub
        // for the next one.
        for (title in screens) {
            openMore(title)
            // the screen replaces the hub, under its own title
            app.compose.waitUntil(10_000) { !app.shows("Privacy & security") && app.shows(title, substring = false) }
            app.tapIcon("Back")
        }
        // Kept out of the loop, whose wait needs the hub to vanish.
        openMore("Export data") // a sheet over the hub
        app.waitFor("Paisa backup file")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onboardingSavesCurrencyAndLookThenHomeShowsThem() {
        // The restore branch comes first: it must open the Backup screen in place of the welcome,
        // and Back must return to it.
        app.click("Restore from a backup")
        app.compose.waitUntil(10_000) { app.shows("Backup", substring = false) && !app.shows("Welcome to Paisa") }
        app.tapIcon("Back")
        app.click("Get started")
        app.nodes("Euro").onFirst().performScrollTo().performClick()
        chosen(hasText("Euro") and hasContentDescription("Selected")) // each pick saves on its own: let one land first
        app.click("Continue")
        app.click("Dark")
        chosen(hasText("Dark") and isSelected())
        app.click("Green")
        chosen(hasText("Green") and isSelected())
        app.click("Continue")
        app.click("Continue without importing")
        app.click("Go to Paisa")
        app.waitFor("Total balance")
        // Balances start hidden, so the euro amount only appears after this tap.
        app.tapIcon("Show balances")
        app.waitFor("€0.00")
        // A near-black edge shows the dark theme applied; 8 dp left of the label lies the card,
        // whose channel order shows its palette, here green over blue over red.
        assertTrue(colourBeside("Total balance").luminance() < 0.1f)
        val card = colourBeside("Total balance", dx = 8f)
        assertTrue("green card: $card", card.green > card.blue && card.blue > card.red)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceThemeAndPaletteApplyAtOnce() {
        app.onboard()
        openMore("Appearance")
        // Light at first; after Dark, the same pixel must turn near black within 10 s, with no
        // restart.
        assertTrue(colourBeside("Theme").luminance() > 0.5f)
        app.click("Dark")
        app.compose.waitUntil(10_000) { colourBeside("Theme").luminance() < 0.1f }
        app.click("Purple")
        chosen(hasText("Purple") and isSelected())
        app.nodes("AMOLED black").onFirst().performScrollTo().performClick()
        // AMOLED black means a pure black background: all three channels zero.
        app.compose.waitUntil(10_000) { colourBeside("Theme").let { it.red + it.green + it.blue == 0f } }
        // the bar is full (5 tabs): adding Debts is refused, taking Budgets off applies
        app.nodes("Debts").onFirst().performScrollTo().performClick()
        app.nodes("Budgets").onFirst().performScrollTo().performClick()
        app.waitFor("Opens from More")
        app.tapIcon("Back")
        app.click("Home")
        app.waitFor("Total balance")
        assertFalse(app.shows("Budgets") || app.shows("Debts"))
        val card = colourBeside("Total balance", dx = 8f)
        // Purple: blue over red over green.
        assertTrue("purple card: $card", card.blue > card.red && card.red > card.green)
    }

    @Test
    fun chosenCurrencyShowsInEveryAmountOnceBalancesShow() {
        app.onboard()
        assertFalse(app.shows("0.00")) // balances start hidden
        openMore("Currency")
        app.click("Euro")
        app.tapIcon("Back")
        // Turns the hide default off, so Home shows amounts without the eye.
        app.nodes("Hide balances by default").onFirst().performScrollTo().performClick()
        app.click("Home")
        app.waitFor("€0.00")
        assertTrue(app.nodes("€0.00").fetchSemanticsNodes().size >= 3) // total, in and out
        assertFalse(app.shows("₹"))
    }

    @Test
    fun appLockShowsOnReturnFromTheBackgroundAndUnlocksOnSuccess() {
        val biometrics = app.compose.activity.getSystemService(BiometricManager::class.java)
        // The shadow reports biometrics as available, so the App lock row starts a prompt that the
        // shadow then answers.
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        app.onboard()
        openMore("App lock")
        // Tapping the hub's App lock row started a prompt; cancelling it with this error must
        // leave the lock off and show its message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        app.waitFor("Cancelled") // a cancelled prompt leaves it off
        assertFalse(app.shows("Require biometrics when opening Paisa"))
        app.compose.waitUntil(10_000) { !app.shows("Cancelled") } // the snackbar over the row goes
        app.click("App lock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Require biometrics when opening Paisa")

        val scenario = app.compose.activityRule.scenario
        // Moving the activity down to CREATED and back to RESUMED is a trip to the background and
        // back, which must bring up the lock screen in place of the hub.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor("Paisa is locked")
        assertFalse(app.shows("Privacy & security"))
        // Lets the lock screen start its own prompt before the shadow answers the current session.
        app.compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() // the prompt opened by itself
        app.waitFor("Privacy & security")
        assertFalse(app.shows("Paisa is locked"))
    }

    @Test
    fun aboutShowsTheVersionAndRunsSetupAgain() {
        app.onboard()
        openMore("About")
        app.waitFor("Version ${BuildConfig.VERSION_NAME} · Android")
        app.nodes("Run setup again").onFirst().performScrollTo().performClick()
        app.waitFor("Welcome to Paisa")
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun keyboardShortcutsOnAWideLayout() {
        app.onboard()
        // The digit 2 opens Analytics; Shift with Slash types ? and opens the shortcuts list.
        app.compose.onRoot().performKeyInput { pressKey(Key.Two) }
        app.waitFor("No analytics yet")
        app.compose.onRoot().performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Slash) } }
        app.waitFor("Keyboard shortcuts")
    }
}
