/*
 * Builds two separate installs, each with its own database and backup preferences, wired into
 * CloudBackupService through a CloudPlatform that offers no store. The first install gets a Wallet
 * account and three expenses, sets an encryption key and writes an archive through Robolectric's
 * content resolver into a temp file. The second install reads the same URI back and restores it.
 * Restore must refuse a missing or wrong password, then with the right one report three
 * transactions and match the first install's accounts and transactions.
 */
package codes.tashif.paisa.backup

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.sync.SyncManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A password-protected backup written to a picked file restores the same data into an emptied app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupFileTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every database that install builds is kept here so close can shut all of them, since each
     * test opens two.
     */
    private val dbs = mutableListOf<codes.tashif.paisa.data.AppDatabase>()

    /**
     * storeFor always returns null and the hooks do nothing; both installs share this one platform
     * object.
     */
    private val platform = object : CloudPlatform {
        override val appVersion = "test"
        override val deviceName = "test"
        override fun storeFor(config: BackupConfig): BackupStore? = null
        override suspend fun onDataReplaced() {}
        override fun reschedule() {}
    }

    /**
     * The name only separates the preferences; each call builds another database through
     * PaisaDatabase.build with a null name.
     */
    private fun install(name: String): Pair<codes.tashif.paisa.data.AppDatabase, BackupService> {
        val db = PaisaDatabase.build(context, null).also { dbs += it }
        val prefs = testBackupPrefs(context, name)
        val service = CloudBackupService(
            BackupManager(prefs, db, platform), SyncManager(db, prefs, platform), AndroidBackupHooks(context),
        )
        return db to service
    }

    /**
     * Accounts are compared by name and current balance, and transactions by amount, note and
     * account name, so row ids assigned by each database play no part.
     */
    private suspend fun snapshot(db: codes.tashif.paisa.data.AppDatabase) =
        AccountRepository(db).allAccounts.first().map { it.name to it.currentBalance } to
            db.transactionDao().getAllTransactions().first().map { Triple(it.amount, it.note, it.accountName) }

    @After
    fun close() = dbs.forEach { it.close() }

    @Test
    fun encryptedFileRestoresTheSameDataOnlyWithItsPassword() = runBlocking<Unit> {
        val (db, service) = install("old-phone")
        val accounts = AccountRepository(db)
        val transactions = TransactionRepository(db, accounts, DebtRepository(db))
        val wallet = accounts.insertAccount(Account(name = "Wallet", type = "Wallet", openingBalance = 500.0)).toInt()
        val now = nowIso()
        // Account id 2 is a row a fresh database already holds, so the backup spans that account
        // as well as the new Wallet; notes come out as n20.0, n75.5 and n12.0.
        for ((amount, account) in listOf(20.0 to wallet, 75.5 to 2, 12.0 to wallet)) {
            transactions.insertTransaction(
                Transaction(amount = amount, type = "expense", categoryId = 6, accountId = account, note = "n$amount",
                    transactionDate = now, createdAt = now, updatedAt = now),
            )
        }
        service.setEncryptionKey(BackupCrypto.deriveKey("hunter2".toCharArray(), BackupCrypto.newSalt()))
        // The document the system picker hands back, kept in a real file.
        val picked = File(Files.createTempDirectory("picked").toFile(), "paisa.paisa")
        val file = BackupFile(Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apaisa.paisa"))
        // Both suppliers point at the same temp file, so what writeFile streams out is what
        // readFile later returns on the second install.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(file.uri) { FileOutputStream(picked) }
        shadowOf(context.contentResolver).registerInputStreamSupplier(file.uri) { FileInputStream(picked) }
        service.writeFile(file, service.createArchive())

        val (fresh, freshService) = install("new-phone")
        val bytes = freshService.readFile(file)
        // Without a password the restore throws PasswordRequiredException; a wrong password throws
        // WrongPasswordException, whose message is checked word for word.
        assertThrows(PasswordRequiredException::class.java) { runBlocking { freshService.restore(bytes, null) } }
        val wrong = assertThrows(BackupCrypto.WrongPasswordException::class.java) {
            runBlocking { freshService.restore(bytes, "hunter3".toCharArray()) }
        }
        assertEquals("Wrong backup password", wrong.message)

        // The transaction count of 3 matches the three inserts above; both snapshots must then be
        // equal.
        assertEquals(3, freshService.restore(bytes, "hunter2".toCharArray()).transactions)
        assertEquals(snapshot(db), snapshot(fresh))
    }
}
