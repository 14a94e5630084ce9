package codes.tashif.paisa.backup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Back up now to the Nextcloud stand-in, list the backup, and restore it into an emptied app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NextcloudBackupTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/NextcloudServer.java", "$port",
        Files.createTempDirectory("nextcloud").toString(),
    ).start().also { it.inputStream.bufferedReader().readLine() }
    private val dbs = mutableListOf<AppDatabase>()

    private val platform = object : CloudPlatform {
        override val appVersion = "test"
        override val deviceName = "test"
        override fun storeFor(config: BackupConfig): BackupStore? = config.nextcloud?.let { NextcloudStore(it) }
        override suspend fun onDataReplaced() {}
        override fun reschedule() {}
    }

    private fun manager(name: String, account: NextcloudAccount): Pair<AppDatabase, BackupManager> {
        val db = PaisaDatabase.build(context, null).also { dbs += it }
        val prefs = testBackupPrefs(context, name).apply { setNextcloud(account) }
        return db to BackupManager(prefs, db, platform)
    }

    @After
    fun stop() {
        dbs.forEach { it.close() }
        server.destroy()
    }

    @Test
    fun backupNowIsListedWithDateAndSizeAndRestores() = runBlocking<Unit> {
        val flow = NextcloudStore.startLogin("http://127.0.0.1:$port")
        BackupHttp.client.submitForm(flow.loginUrl, parameters { append("user", "bob") })
        val account = NextcloudStore.pollLogin(flow)

        val (db, phone) = manager("nc-phone", account)
        val now = nowIso()
        TransactionRepository(db, AccountRepository(db), DebtRepository(db)).insertTransaction(
            Transaction(amount = 99.0, type = "expense", categoryId = 5, accountId = 2, note = "Dinner",
                transactionDate = now, createdAt = now, updatedAt = now),
        )
        val uploaded = phone.backupNow()

        val (fresh, newPhone) = manager("nc-new-phone", account)
        val listed = newPhone.list().single()
        assertEquals(uploaded.sizeBytes, listed.sizeBytes)
        assertEquals(phone.prefs.load().lastBackupSize, listed.sizeBytes)
        assertTrue(abs(listed.createdAt - System.currentTimeMillis()) < 60_000)

        assertEquals(1, newPhone.restore(newPhone.download(listed)).transactions)
        assertEquals("Dinner", fresh.transactionDao().getAllTransactions().first().single().note)
    }
}
