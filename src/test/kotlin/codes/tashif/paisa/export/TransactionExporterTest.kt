/*
 * Checks the CSV export from stored rows to text. Three transactions are inserted through
 * TransactionRepository. TransactionExporter.writeCsv then writes into a Sink that keeps the bytes
 * in memory. The test reads those bytes back and checks the header, the number of lines, and how
 * one row quotes a note that holds a comma and double quotes.
 */
package codes.tashif.paisa.export

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** More → Export writes the transactions as CSV rows. (Robolectric has no PdfDocument backend, so the PDF isn't run here.) */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransactionExporterTest {
    /**
     * A new database for each test, because JUnit makes a fresh instance per test method; close()
     * releases it after each test.
     */
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)

    /**
     * Collects every write in out so the CSV can be read back as text; close does nothing, so out
     * stays readable whatever the exporter does with the sink.
     */
    private class Sink : ExportSink {
        val out = ByteArrayOutputStream()
        override suspend fun write(bytes: ByteArray) = out.write(bytes)
        override fun close() {}
    }

    @After
    fun close() = db.close()

    @Test
    fun csvHasTheHeaderAndOneQuotedRowPerTransaction() = runBlocking<Unit> {
        val accounts = AccountRepository(db)
        val transactions = TransactionRepository(db, accounts, DebtRepository(db))
        // Day 1 to 3 gives amounts 1.0, 2.0 and 3.0; padStart turns day 2 into "02" so every
        // timestamp has a two-digit day.
        for (day in 1..3) {
            val date = "2026-01-${"$day".padStart(2, '0')}T10:00:00"
            transactions.insertTransaction(
                Transaction(amount = day.toDouble(), type = "expense", categoryId = 5, accountId = 1,
                    note = "Tea, \"masala\" $day", transactionDate = date, createdAt = date, updatedAt = date),
            )
        }
        val exporter = TransactionExporter(transactions, SettingsRepository(db), null)

        val csv = Sink()
        assertTrue(exporter.writeCsv(csv))
        // trimEnd drops the final line break so lines() gives no trailing empty entry, leaving the
        // header plus three rows, four lines.
        val lines = csv.out.toString().trimEnd().lines()
        assertEquals("Transaction ID,Date,Type,Amount,Currency,Note,Category,Account,Merchant,Bank,Source,Reference,Tags", lines[0])
        assertEquals(4, lines.size)
        // Row order isn't asserted, so any line may match. The note is wrapped in double quotes
        // and its inner quotes are doubled. Category 5 and account 1 come out as the names "Food &
        // Dining" and "Cash" on a freshly built database.
        assertTrue(lines.any { it.contains(",2026-01-02T10:00:00,expense,2.0,") && it.contains("\"Tea, \"\"masala\"\" 2\",\"Food & Dining\",\"Cash\"") })
    }
}
