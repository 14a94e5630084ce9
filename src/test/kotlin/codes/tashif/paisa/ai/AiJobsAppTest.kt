/*
 * Drives the AI jobs end to end through the Compose UI of the real app: a typed note, a picked CSV
 * file, a statement import, a recorded voice note and a scanned bill photo. Each test first calls
 * startWithStandIn to point the RelayRoom gateway at the local model server and put its model on
 * the default ladder. Only then does it tap through the screens. The helpers pickFile and png
 * supply the files the system pickers would have returned. saved() reads the transaction store so
 * tests can check what was written, not just what the screen shows.
 */
package codes.tashif.paisa.ai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The AI jobs as a user runs them in the app, with the local stand-in (stubs/ModelServer.java) on the default ladder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AiJobsAppTest {
    /**
     * A fresh app per test; the model server in the companion is started once and shared by every
     * test in the class.
     */
    @get:Rule
    val app = PaisaAppRule()

    /** Past onboarding, with the stand-in as the RelayRoom gateway (it reads images and audio) on the default ladder. */
    private fun startWithStandIn() {
        app.onboard()
        // Configured through the repository rather than the settings screens, which
        // AiSettingsAppTest covers.
        val repo = app.get<AiRepository>()
        runBlocking {
            repo.setBaseUrl("relayroom", standIn.base)
            repo.saveKey("relayroom", standIn.key)
            // getOrThrow turns a failed model refresh into a test failure here instead of a
            // confusing one at Draft time.
            repo.refreshProviderModels("relayroom").getOrThrow()
            // A null service adds the rung to the default ladder, which is what the wait below
            // checks.
            repo.addRung(null, Rung("relayroom", "local/paisa-local"))
        }
        // The ladders flow catches up with the saved config asynchronously, so jobs started before
        // this could still see an empty ladder.
        app.compose.waitUntil(10_000) { repo.ladders.value.default.isNotEmpty() }
    }

    /** Taps the first node that shows exactly [text], scrolled into view. */
    private fun scrollClick(text: String) {
        // substring = false so a label such as "Items" doesn't match a longer text that merely
        // contains it.
        app.waitFor(text, substring = false)
        app.nodes(text).onFirst().performScrollTo().performClick()
        app.compose.waitForIdle()
    }

    /** Answers the picker the screen opened ([action]) with a file [name] holding [bytes]. */
    private fun pickFile(name: String, bytes: ByteArray, action: String = Intent.ACTION_OPEN_DOCUMENT) {
        // Expects the tap just before it to have launched the picker.
        val activity = app.compose.activity
        // The bytes go to a real file in the cache dir so the app can open the returned file Uri
        // like any document.
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Fails fast if the screen opened a different kind of picker, for example a document
        // picker where an image picker was expected.
        assertEquals(action, picker.intent.action)
        app.compose.runOnUiThread {
            // Delivered on the UI thread as RESULT_OK with the file's Uri as data, just as a real
            // picker returns its choice.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        app.compose.waitForIdle()
    }

    /**
     * Takes the first emission of the transactions flow, a snapshot of what has been saved so far.
     */
    private fun saved() = runBlocking { app.get<TransactionRepository>().allTransactions.first() }

    @Test
    fun typedNoteDraftsTwoRowsThatSaveToHome() {
        startWithStandIn()
        app.tapIcon("Add transaction")
        app.click("AI")
        app.type("coffee 4.50 and lunch 12 yesterday", "coffee 4.50 and lunch 12 yesterday")
        app.click("Draft")
        app.click("Save 2")
        app.compose.waitUntil(10_000) { !app.shows("Save 2") } // the sheet closes onto Home
        app.waitFor("Coffee")
        app.waitFor("Lunch")
        // The rows reach the database after the sheet closes, so this waits for the count before
        // comparing.
        app.compose.waitUntil(10_000) { saved().size == 2 }
        // 86_400_000 ms is one day, matching the note's "yesterday".
        val yesterday = formatDate(nowMillis() - 86_400_000, "yyyy-MM-dd")
        val today = formatDate(nowMillis(), "yyyy-MM-dd")
        // Sorting by amount fixes the order: 4.5 (coffee, no date word, so today) comes before
        // 12.0 (lunch, yesterday); take(10) keeps the yyyy-MM-dd prefix of each stored date.
        assertEquals(listOf(4.5 to today, 12.0 to yesterday), saved().map { it.amount to it.transactionDate.take(10) }.sortedBy { it.first })
    }

    @Test
    fun csvFilePickedInQuickAddDraftsItsRows() {
        startWithStandIn()
        app.tapIcon("Add transaction")
        app.click("AI")
        app.tapIcon("Add a PDF or file")
        // The three CSV rows become three drafts, hence "Save 3" below.
        pickFile("bank.csv", CSV.toByteArray())
        app.waitFor("bank.csv")
        app.click("Draft")
        app.waitFor("Save 3")
        assertTrue(app.shows("Big Bazaar") && app.shows("Netflix"))
    }

    @Test
    fun statementImportsItsRowsOnceThenReportsThemAsDuplicates() {
        startWithStandIn()
        app.click("More")
        app.click("Import statement")
        // Same file twice: round 0 imports all three rows, round 1 finds each already saved and
        // skips it.
        repeat(2) { round ->
            app.click("Choose files")
            pickFile("statement.csv", CSV.toByteArray())
            app.waitFor("Show possible duplicates")
            // Matched by substring and click action, so the confirm button is found whatever
            // follows "Import " in its label.
            app.compose.onAllNodes(hasText("Import ", substring = true) and hasClickAction()).onFirst().performClick()
            app.waitFor("Import complete")
            app.waitFor(if (round == 0) "3 imported · 0 duplicates skipped" else "0 imported · 3 duplicates skipped")
            app.click("Import another")
        }
        // Each row keeps its own date and payee.
        val rows = listOf("2026-12-01" to "Big Bazaar", "2026-12-03" to "Indian Oil", "2026-12-05" to "Netflix")
        // After both rounds exactly three rows exist, sorted by date so the list order is fixed.
        assertEquals(rows, saved().map { it.transactionDate.take(10) to it.merchantName }.sortedBy { it.first })
    }

    @Test
    fun recordedVoiceNoteReachesTheModelAndDraftsItsRow() {
        startWithStandIn()
        // Granted up front so recording can start without a permission prompt.
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The shadow microphone hears the words as the bytes of its samples (see ModelServer.heard).
        val words = "lunch 12\n".toByteArray()
        // Kept outside the source so successive reads continue the byte stream where the last one
        // stopped.
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    // Packs two bytes per sample, low byte first. With the 9-byte text, at steps
                    // 0, 2 … 16 and wraps at 18, so at % 9 visits 0, 2, 4, 6, 8, 1, 3, 5, 7:
                    // sample 4 is '\n' then 'l', and the text repeats seamlessly across reads.
                    audioData[offsetInShorts + i] = ((words[at % words.size].toInt() and 0xff) or (words[(at + 1) % words.size].toInt() shl 8)).toShort()
                    at = (at + 2) % (words.size * 2)
                }
                // Always fills the whole request, so the recorder never waits for audio.
                return sizeInShorts
            }
        })
        app.tapIcon("Add transaction")
        app.click("AI")
        app.tapIcon("Record a voice note")
        // The shadow microphone answers at once, not in real time, so the take runs to its 2:00 ceiling
        // and the recorder's own limit finishes it before a tap on "Finish voice note" could land.
        app.waitFor("2:00")
        app.click("Draft")
        app.waitFor("Save 1")
        // substring = false so "12" must be a node's whole text, not part of a date or another
        // amount.
        assertTrue(app.shows("Lunch") && app.shows("12", substring = false))
        app.tapIcon("Back to your note")
        // The note screen shows what the model heard, proving the audio itself reached the model.
        app.waitFor("Heard: \"lunch 12\"")
    }

    @Test
    fun billPhotoFillsTheSplitsItemsAndTotal() {
        startWithStandIn()
        app.tapIcon("Add transaction")
        scrollClick("Split with others")
        scrollClick("Items")
        scrollClick("Scan a bill")
        // Bills come through the image picker, so the action checked is ACTION_PICK_IMAGES rather
        // than the document picker.
        pickFile("bill.png", png("Paneer tikka 320\nNaan 60\nTotal 430"), MediaStore.ACTION_PICK_IMAGES)
        app.waitFor("Paneer tikka")
        // 320 and 430 are the item and total lines written into the photo's text.
        assertTrue(app.shows("Naan") && app.shows("320") && app.shows("430"))
    }

    /** A 1×1 grey PNG carrying [text] in a tEXt chunk (the stand-in reads a photo's text from it). */
    private fun png(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        // Each PNG chunk is its length, then its type and body, then a CRC32 computed over the
        // type and body together.
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        // The fixed PNG file signature.
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", byteArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0))
        // The keyword "Comment", a zero byte separator, then the text, as a tEXt chunk lays out
        // its fields.
        chunk("tEXt", "Comment".toByteArray() + 0 + text.toByteArray())
        // Pixel data must be zlib-deflated, so the raw scanline bytes go through
        // DeflaterOutputStream, which use closes to flush.
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(byteArrayOf(0, 0)) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        /**
         * Three dated rows; both the quick-add and statement tests rely on this count and these
         * payees.
         */
        private const val CSV = "date,description,amount\n2026-12-01,Big Bazaar,1450\n2026-12-03,Indian Oil,2000\n2026-12-05,Netflix,649\n"

        @ClassRule @JvmField
        internal val standIn = ModelStandIn()
    }
}
