/*
 * Checks that AppNavBar, in both its bottom and floating forms, reports a tap on a tab and then
 * shows that tab as selected. Each test renders the bar in a light blue theme inside a Robolectric
 * activity drawn with native graphics. The selected tab lives in remembered Compose state, which
 * onSelect updates so the bar recomposes. The same callback also copies the tab into a local
 * variable that the assertions read after the click.
 */
package codes.tashif.paisa.ui.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import org.junit.Assert.assertEquals
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = Application::class)
class AppNavBarTest {
    /**
     * Order 0 makes this the outer rule, so RegisterComponentActivity is set up before the compose
     * rule below launches its ComponentActivity.
     */
    @get:Rule(order = 0)
    val register = RegisterComponentActivity()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only these three tabs are passed to the bar, so "Analytics" is the one label the click below
     * can match.
     */
    private val tabs = listOf(AppTab.HOME, AppTab.ANALYTICS, AppTab.MORE)

    /**
     * Starts on HOME and clicks the Analytics label. That click must reach onSelect twice over:
     * the state write makes ANALYTICS the currentTab on the next composition, and the write to
     * current is what assertEquals reads outside composition.
     */
    private fun switchesTabs(floating: Boolean) {
        var current = AppTab.HOME
        rule.setContent {
            var tab by remember { mutableStateOf(AppTab.HOME) }
            PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false) {
                AppNavBar(
                    navTabs = tabs,
                    currentTab = tab,
                    floating = floating,
                    showLabels = true,
                    onSelect = { tab = it; current = it },
                    floatingLabels = true,
                )
            }
        }
        rule.onNodeWithText("Analytics").performClick()
        // Lets the recomposition from the state change finish before the selected state is
        // checked.
        rule.waitForIdle()
        assertEquals(AppTab.ANALYTICS, current)
        rule.onNodeWithText("Analytics", useUnmergedTree = false).assertIsSelected()
    }

    @Test
    fun bottomBarSwitchesTabs() = switchesTabs(floating = false)

    @Test
    fun floatingBarSwitchesTabs() = switchesTabs(floating = true)
}
