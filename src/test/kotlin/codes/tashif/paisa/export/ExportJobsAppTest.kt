/*
 * Inserts two expenses of 30, noted Tea and Bus, and then goes through More → Export data in the
 * chosen format. The document picker is answered with a content URI whose output stream
 * Robolectric routes to a temp file. The CSV test reads that file as a header plus one line per
 * transaction. The PDF test reads the raw bytes and checks the PDF header, the page count and the
 * page size.
 */
package codes.tashif.paisa.export

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * More → Export data writes where the user picks in the system document picker. The PDF statement is drawn
 * through the stand-in for the device's PDF renderer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [StandInPdfDocument::class])
class ExportJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /**
     * Each test instance writes to its own temp file behind the same content URI.
     */
    private val picked = File(Files.createTempDirectory("export").toFile(), "export")
    private val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport")

    private fun addTwo() {
        val now = nowIso()
        runBlocking {
            for (note in listOf("Tea", "Bus")) {
                app.get<TransactionRepository>().insertTransaction(
                    Transaction(amount = 30.0, type = "expense", categoryId = 5, accountId = 1, note = note,
                        transactionDate = now, createdAt = now, updatedAt = now),
                )
            }
        }
    }

    /** More → Export data → [format], the document picker answered with [picked]. */
    private fun export(format: String) {
        app.onboard()
        app.click("More")
        // Waiting for the two-transaction summary makes sure both inserts show before the export
        // starts.
        app.waitFor("2 transactions · CSV or PDF")
        app.click("Export data")
        app.click(format)
        // The supplier is registered before the picker result is delivered, so the stream exists
        // when the app writes.
        shadowOf(app.compose.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(picked) }
        val activity = shadowOf(app.compose.activity)
        // Answers the picker the app just launched with RESULT_OK and the URI; idling the main
        // looper lets the app handle that result.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun csvHoldsOneRowPerTransaction() {
        addTwo()
        export("CSV spreadsheet")
        app.waitFor("Exported 2 transactions to CSV")
        val lines = picked.readText().trimEnd().lines()
        // trimEnd drops the trailing newline, leaving the header plus two rows. Field 5 holds the
        // note with its quotes stripped, sorted because row order is not asserted.
        assertEquals(3, lines.size)
        assertEquals(listOf("Bus", "Tea"), lines.drop(1).map { it.split(",")[5].trim('"') }.sorted())
    }

    @Test
    fun pdfStatementHasItsPage() {
        addTwo()
        export("PDF statement")
        app.waitFor("Exported 2 transactions to PDF")
        // ISO_8859_1 maps every byte to one character, so the binary PDF reads back without
        // decoding errors.
        val pdf = picked.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        // two rows fit on one A4 page
        assertTrue(pdf.contains("/Count 1 ") && pdf.contains("/MediaBox [0 0 595 842]"))
    }
}
