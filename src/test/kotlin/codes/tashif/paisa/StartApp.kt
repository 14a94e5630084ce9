package codes.tashif.paisa

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does (manifest → PaisaApplication → MainActivity) on a fresh install, then
 * clicks the texts given in -Dwalk (comma separated, in order), draws the window into
 * target/screen.png and prints the texts on screen. Run: see README ("Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val steps = System.getProperty("walk").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            println("walk: click \"$step\"")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(step), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            val node = rule.onAllNodes(hasText(step), useUnmergedTree = true).onFirst()
            // an entry below the fold of a scrolling list is scrolled into view first, as a user would
            runCatching { node.performScrollTo() }
            node.performClick()
            rule.waitForIdle()
        }
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .forEach { println("text: $it") }
    }
}
