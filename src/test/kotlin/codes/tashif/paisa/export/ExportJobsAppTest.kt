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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * More → Export data writes where the user picks in the system document picker. (The PDF statement
 * can't run here: Robolectric's PdfDocument has no native document, so startPage throws "document is
 * closed!" and the app shows "Failed to export PDF".)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExportJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    private val picked = File(Files.createTempDirectory("export").toFile(), "export")
    private val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport")

    @Test
    fun csvHoldsOneRowPerTransaction() {
        val now = nowIso()
        runBlocking {
            for (note in listOf("Tea", "Bus")) {
                app.get<TransactionRepository>().insertTransaction(
                    Transaction(amount = 30.0, type = "expense", categoryId = 5, accountId = 1, note = note,
                        transactionDate = now, createdAt = now, updatedAt = now),
                )
            }
        }
        app.onboard()
        app.click("More")
        app.waitFor("2 transactions · CSV or PDF")
        app.click("Export data")
        app.click("CSV spreadsheet")
        shadowOf(app.compose.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(picked) }
        val activity = shadowOf(app.compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        app.waitFor("Exported 2 transactions to CSV")
        val lines = picked.readText().trimEnd().lines()
        assertEquals(3, lines.size)
        assertEquals(listOf("Bus", "Tea"), lines.drop(1).map { it.split(",")[5].trim('"') }.sorted())
    }
}
