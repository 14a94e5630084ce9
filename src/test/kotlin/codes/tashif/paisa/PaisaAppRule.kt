package codes.tashif.paisa

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import codes.tashif.paisa.data.PaisaDatabase
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * The app as a user starts it on a fresh install: manifest → PaisaApplication (Koin) → MainActivity → PaisaApp,
 * with what a test does on its screen: find, wait for and click texts, type into a field by its label.
 */
class PaisaAppRule : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh install: forget the process-wide database an earlier test in this JVM opened; afterwards leave
     * neither it nor the app's Koin to the tests that follow.
     */
    private val freshInstall = object : ExternalResource() {
        private fun forgetDatabase() =
            PaisaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PaisaDatabase, null)

        override fun before() {
            forgetDatabase()
            // Android names the app's process after its package; Robolectric leaves the name unset when the
            // manifest's application holds meta-data, and WorkManager then runs no work in this process.
            ApplicationProvider.getApplicationContext<Context>().applicationInfo.run { processName = processName ?: packageName }
        }

        override fun after() {
            // work this test queued (a scheduled backup, say) must not run later against the tests that follow
            runCatching { WorkManager.getInstance(ApplicationProvider.getApplicationContext()).cancelAllWork().result.get() }
            forgetDatabase()
            stopKoin()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(freshInstall).around(compose).apply(base, description)

    fun nodes(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)

    fun shows(text: String, substring: Boolean = true) = nodes(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(10_000) { shows(text, substring) }

    /** Clicks the first node that shows exactly [text], once it is there. */
    fun click(text: String) {
        waitFor(text, substring = false)
        nodes(text).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Taps the first node described as [description] (an icon button) through its click action, once it is there. */
    fun tapIcon(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Waits until no node shows exactly [text]. */
    fun waitGone(text: String) = compose.waitUntil(10_000) { !shows(text, substring = false) }

    /** Replaces what the text field labelled [label] holds with [value]. */
    fun type(label: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Past onboarding ("Get started", "Skip") to Home. */
    fun onboard() {
        waitFor("Welcome to Paisa")
        click("Get started")
        click("Skip")
        waitFor("Total balance")
    }

    /** What the app's Koin (started by PaisaApplication) holds, for checks behind the screen. */
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
