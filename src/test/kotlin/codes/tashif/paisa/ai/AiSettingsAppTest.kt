package codes.tashif.paisa.ai

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import codes.tashif.paisa.PaisaAppRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AI settings as a user works them from More, against the local stand-in (stubs/ModelServer.java). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AiSettingsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /** Taps the first node described as [description] (an icon button), scrolled into view. */
    private fun tapIcon(description: String, scroll: Boolean = true) {
        app.compose.waitUntil(10_000) {
            app.compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
        }
        app.compose.onAllNodes(hasContentDescription(description)).onFirst().apply { if (scroll) performScrollTo() }.performClick()
        app.compose.waitForIdle()
    }

    /** Taps the first node that shows exactly [text], scrolled into view. */
    private fun scrollClick(text: String) {
        app.waitFor(text, substring = false)
        app.nodes(text).onFirst().performScrollTo().performClick()
        app.compose.waitForIdle()
    }

    /** Adds the stand-in as a custom provider of [style] and saves its key; "Test connection" lists its two models. */
    private fun connectStandIn(style: String) {
        app.onboard()
        app.click("More")
        scrollClick("AI")
        scrollClick("Add custom provider")
        app.type("Name", "Local stand-in")
        app.click(style)
        app.type("Base URL", standIn.base)
        app.click("Add provider")

        app.waitFor("server you added")
        app.type("API key", standIn.key)
        app.click("Save")
        app.waitFor("Key saved on this device")
        app.click("Test connection")
        app.waitFor("Connected · 2 models")
    }

    @Test
    fun customProviderKeyTestModelsAndDefaultLadder() {
        connectStandIn("OpenAI-compatible")

        val ladder = { app.get<AiRepository>().ladders.value.default.map { "${it.providerId}/${it.modelId}" } }
        val (mini, local) = "custom-local-stand-in/paisa-local-mini" to "custom-local-stand-in/paisa-local"
        for (model in listOf("paisa-local-mini", "paisa-local")) {
            tapIcon("Add $model to a ladder")
            app.click("Default ladder")
        }
        awaitLadder(ladder, listOf(mini, local))
        tapIcon("Back", scroll = false)
        app.click("Default ladder")
        tapIcon("Move paisa-local up")
        awaitLadder(ladder, listOf(local, mini))
        tapIcon("Remove paisa-local-mini")
        awaitLadder(ladder, listOf(local))
    }

    @Test
    fun anthropicStyleProviderConnectsAndDraftsANote() = draftWith("Anthropic-compatible")

    @Test
    fun geminiStyleProviderConnectsAndDraftsANote() = draftWith("Gemini-compatible")

    /** A custom provider of [style] at the stand-in, its model alone on the default ladder, drafts a typed note. */
    private fun draftWith(style: String) {
        connectStandIn(style)
        tapIcon("Add paisa-local to a ladder")
        app.click("Default ladder")
        awaitLadder({ app.get<AiRepository>().ladders.value.default.map { it.modelId } }, listOf("paisa-local"))
        repeat(2) { tapIcon("Back", scroll = false) }
        app.click("Home")
        app.tapIcon("Add transaction")
        app.click("AI")
        app.type("coffee 4.50 and lunch 12 yesterday", "coffee 4.50")
        app.click("Draft")
        app.waitFor("Save 1")
        assertTrue(app.shows("Coffee"))
    }

    @Test
    fun catalogueRefreshListsTheStandInsModels() {
        app.onboard()
        app.click("More")
        scrollClick("AI")
        tapIcon("Check for updates")
        app.waitFor("models · models.dev")
        scrollClick("Anthropic")
        app.waitFor("paisa-local-mini")
    }

    /** Waits until the default ladder holds [rungs] (each check first lets the main looper run the edit's last step). */
    private fun awaitLadder(ladder: () -> List<String>, rungs: List<String>) =
        app.compose.waitUntil(10_000) { app.compose.waitForIdle(); ladder() == rungs }

    companion object {
        @ClassRule @JvmField
        internal val standIn = ModelStandIn(modelsDev = File("target/drive-standin"))
    }
}
