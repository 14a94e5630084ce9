/*
 * Drives one SMS scan from the inbox to stored rows. The Inbox provider, registered under the
 * "sms" authority, serves the messages list. A test WorkManager with a synchronous executor builds
 * SmsReaderWorker around a SmsTransactionProcessor whose repositories share the test's database.
 * The test enqueues the worker and waits on smsScanProgress for a finished run. It then checks the
 * counts, the saved transactions with their merchant, account and category, the one pending
 * unreadable message, and the recorded scan time. setUp has to run first, because the worker reads
 * the provider it installs and runs on the WorkManager it installs.
 */
package codes.tashif.paisa.sms

import org.junit.Before
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a bare app: the worker is built here with a test WorkManager, not by Koin
class SmsScanTest {
    /** The phone's SMS inbox: rows of (address, body, date), read as the system provider answers. */
    class Inbox : ContentProvider() {
        /**
         * Returning true lets the provider count as loaded.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // Only the exact selection "date >= ?" is honoured, and its first argument is read as
            // a millisecond cutoff. Any other selection, null included, returns every message.
            // Projection and sort are ignored, and rows always come oldest first. For example, a
            // cutoff of hourAgo + 2_000 returns just the last two messages.
            val since = if (selection == "date >= ?") args!![0].toLong() else 0L
            return MatrixCursor(arrayOf("address", "body", "date")).apply {
                messages.filter { it.third >= since }.sortedBy { it.third }.forEach { addRow(arrayOf<Any>(it.first, it.second, it.third)) }
            }
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are accepted and ignored: insert gives null and delete and update report zero
         * rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = PaisaDatabase.build(context, null)
    private val accounts = AccountRepository(db)
    private val categories = CategoryRepository(db)
    private val settings = SettingsRepository(db)
    private val inbox = SmsInboxRepository(db)
    /**
     * The processor writes into the same db the assertions read, so stored rows are checked
     * straight through its DAOs.
     */
    private val processor = SmsTransactionProcessor(TransactionRepository(db, accounts, DebtRepository(db)), accounts, categories, inbox)

    @Before
    fun setUp() {
        // Registers Inbox under the authority "sms", so queries against that authority are
        // answered from messages.
        Robolectric.buildContentProvider(Inbox::class.java).create("sms")
        // SynchronousExecutor runs work on the calling thread. The factory ignores the worker name
        // and always builds SmsReaderWorker with this test's processor and settings.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(ctx: Context, name: String, params: WorkerParameters): ListenableWorker =
                    SmsReaderWorker(ctx, params, processor, settings)
            }).build(),
        )
    }

    @Test
    fun scanStoresBankMessagesOnceAndKeepsTheUnreadable() = runBlocking<Unit> {
        val workManager = WorkManager.getInstance(context)
        // A keyword mapping to Shopping set before scanning; it is why the card debit row expects
        // Shopping while the other two saved rows get Other.
        categories.saveMerchantMapping("Amazon", "Shopping", "expense", isKeyword = true)

        suspend fun scan(): SmsScanProgress {
            SmsReaderWorker.enqueue(context, forceFull = false)
            // Waits up to 20 seconds. The processed > 0 guard passes over values that are not
            // running but have counted nothing yet.
            return withTimeout(20_000) { workManager.smsScanProgress().first { !it.isRunning && it.processed > 0 } }
        }

        // Four inbox messages: three become transactions, and the loan reminder, which carries no
        // amount, is counted as unrecognized.
        assertEquals(SmsScanProgress(total = 4, processed = 4, saved = 3, unrecognized = 1), scan())
        // Compared as a set of (amount, type, merchant, account, category) lists, so insertion
        // order doesn't matter. Both credit messages land on one Equity Bank account. The card
        // debit lands on an account named from its sender and last four digits.
        val rows = db.transactionDao().getAllTransactions().first()
            .map { listOf(it.amount, it.type, it.merchantName, it.accountName, it.categoryName) }.toSet()
        assertEquals(
            setOf(
                listOf(1500.0, "expense", "JOHN MARKS", "Equity Bank", "Other"),
                listOf(100.0, "income", "JOHN DOE", "Equity Bank", "Other"),
                listOf(2500.0, "expense", "AMAZON", "AX-HDFCBK ••1234", "Shopping"),
            ),
            rows,
        )
        // The unreadable message is kept pending, identified by its sender.
        assertEquals(listOf("VM-ICICIB"), db.unrecognizedSmsDao().getPending().first().map { it.sender })
        // A finished scan stores a positive last-scan time in settings.
        assertTrue(settings.getSettings()!!.lastSmsScanAt > 0)
        // A second scan storing nothing twice: SmsImportAppTest
    }

    companion object {
        /**
         * Fixed when the class loads. The messages are one second apart, so they keep a fixed
         * order within the last hour. SmsImportAppTest serves the same list through its own Inbox
         * registration.
         */
        private val hourAgo = System.currentTimeMillis() - 3_600_000
        val messages = listOf(
            Triple("EQUITY-BANK", "Kshs1,500.00 has been credited to 254712345678 JOHN MARKS. Ref. 4F5G6H7J8K", hourAgo),
            Triple(
                "EQUITY",
                "VIRTUALPAY_NOT:Dear Customer, received Kshs100.00 from JOHN DOE 07****1234 to your Equity account *1234. Ref. XXXXXXXX",
                hourAgo + 1_000,
            ),
            Triple("AX-HDFCBK", "Rs.2,500.00 debited from A/c XX1234 to AMAZON on 12-03-24. Avl Bal: Rs.10,000.00", hourAgo + 2_000),
            Triple("VM-ICICIB", "Your A/c has been debited for your loan EMI. Check the app for details.", hourAgo + 3_000),
        )
    }
}
