package codes.tashif.paisa

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import codes.tashif.paisa.data.PaisaDatabase
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as Android starts it: manifest → PaisaApplication (Koin) → MainActivity → PaisaApp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /** A fresh install: forget the process-wide database an earlier test class in this JVM opened. */
    @get:Rule(order = 0)
    val freshInstall = object : ExternalResource() {
        override fun before() {
            PaisaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PaisaDatabase, null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun freshInstallOnboardsThenLandsOnHome() {
        rule.waitUntil(10_000) { shows("Welcome to Paisa") }
        click("Get started")
        click("Skip")
        rule.waitUntil(10_000) { shows("No transactions yet") }
        assertTrue(shows("Total balance"))
    }
}
