package codes.tashif.paisa

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import codes.tashif.paisa.backup.StandInGoogleApiAvailability
import codes.tashif.paisa.backup.StandInGoogleIdentity
import codes.tashif.paisa.export.StandInPdfDocument
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does (manifest → PaisaApplication → MainActivity) on a fresh install, then does the
 * steps given in -Dwalk (comma separated, in order): `Label=value` types into a field, `pick=PATH` answers the
 * picker the app opened, any other step clicks the node with that text or description. Once the screen has
 * settled it draws the window into target/screen.png and prints the texts on screen. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the stand-ins of stubs/robolectric: Google sign-in through Play services, and Android's PDF renderer
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [StandInGoogleIdentity::class, StandInGoogleApiAvailability::class, StandInPdfDocument::class],
)
class StartApp {
    @get:Rule
    val app = PaisaAppRule()

    private val rule get() = app.compose

    private fun texts() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the node whose text or content description is [step], scrolled into view first as a user would. */
    private fun click(step: String) {
        val matcher = hasText(step) or hasContentDescription(step)
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(matcher, useUnmergedTree = true).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Answers the picker the app has just opened with the file at [path]: a create-document picker writes to it,
     * any other (open document, photo) reads it.
     */
    private fun pick(path: String) {
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult ?: error("no picker is open")
        val file = File(path).absoluteFile
        val uri = if (picker.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${Uri.encode(file.name)}").also {
                shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) }
                shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(it) { FileInputStream(file) }
            }
        } else Uri.fromFile(file)
        rule.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Lets the screen run, a tenth of a second of its clock at a time, until what it shows has stayed the same for
     * a second and a half (work off the main thread included), and prints the texts that came and went meanwhile
     * (a progress line, say). The clock moves only here until the next step, so a message such as a snackbar is
     * still up when the screen is drawn.
     */
    private fun settle() {
        rule.mainClock.autoAdvance = false
        val before = texts()
        val seen = LinkedHashSet<String>()
        var last = before
        var still = 0
        val end = System.currentTimeMillis() + 20_000
        while (still < 15 && System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
            rule.waitForIdle()
            val now = texts()
            seen += now
            still = if (now == last) still + 1 else 0
            last = now
        }
        (seen - before.toSet() - last.toSet()).forEach { println("shown: $it") }
    }

    @Test
    fun start() {
        rule.waitForIdle()
        val steps = System.getProperty("walk").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val (label, value) = step.substringBefore('=') to step.substringAfter('=', "")
            rule.mainClock.autoAdvance = true
            when {
                label == "pick" -> { println("walk: pick \"$value\""); pick(value) }
                step.contains('=') -> { println("walk: type \"$value\" into \"$label\""); app.type(label, value) }
                else -> { println("walk: click \"$step\""); click(step) }
            }
            settle()
        }
        if (steps.isEmpty()) settle()
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
        texts().forEach { println("text: $it") }
    }
}
