/*
 * Runs several Device objects, each with its own database, repositories and SyncManager, against
 * one local server process started on a free port. All devices are logged in to the same account.
 * The test logs in, enables sync on the phone, and then alternates syncNow between devices so that
 * an insert, an edit and a delete each cross over. A third device that enables with a different
 * password must be refused. Each Device adds itself to devices, so stop() can close every database
 * and end the server process.
 */
package codes.tashif.paisa.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.backup.BackupConfig
import codes.tashif.paisa.backup.BackupHttp
import codes.tashif.paisa.backup.BackupStore
import codes.tashif.paisa.backup.CloudPlatform
import codes.tashif.paisa.backup.NextcloudStore
import codes.tashif.paisa.backup.testBackupPrefs
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two devices, each with its own database and device id, sync through the Nextcloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncManagerTest {
    /**
     * Asks the OS for a free port through port 0, then closes the socket so the server process can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Starts the current JVM's java launcher on a single-file Java source, passing the port and a
     * fresh temp directory. Reading one line of its output blocks until the process prints
     * something.
     */
    private val server = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/NextcloudServer.java", "$port",
        Files.createTempDirectory("nextcloud").toString(),
    ).start().also { it.inputStream.bufferedReader().readLine() }

    private val devices = mutableListOf<Device>()

    /**
     * Each device is its own CloudPlatform: storeFor returns null and the replace and reschedule
     * callbacks do nothing, while the store is passed in through the constructor.
     */
    private inner class Device(name: String, store: BackupStore) : CloudPlatform {
        override val appVersion = "test"
        override val deviceName = name
        override fun storeFor(config: BackupConfig): BackupStore? = null
        override suspend fun onDataReplaced() {}
        override fun reschedule() {}

        val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
        private val accounts = AccountRepository(db)
        val transactions = TransactionRepository(db, accounts, DebtRepository(db))
        // Prefs are built from the device name, so each device has its own sync settings.
        val sync = SyncManager(db, testBackupPrefs(ApplicationProvider.getApplicationContext(), name), this, store)

        // init runs after the fields above, so every Device, including one made partway through
        // the test, has its db closed in stop().
        init { devices += this }

        // singleOrNull gives null when no row has the note, which is how the deletion is checked;
        // it also gives null if two rows have it.
        suspend fun byNote(note: String) = transactions.allTransactions.first().singleOrNull { it.note == note }
    }

    @After
    fun stop() {
        devices.forEach { it.db.close() }
        server.destroy()
    }

    @Test
    fun addEditAndDeleteTravelBetweenDevicesUnderOnePassword() = runBlocking<Unit> {
        // Starts the login flow, submits the form at its login URL with a user name, then polls
        // for the account that both devices share.
        val flow = NextcloudStore.startLogin("http://127.0.0.1:$port")
        BackupHttp.client.submitForm(flow.loginUrl, parameters { append("user", "alice") })
        val account = NextcloudStore.pollLogin(flow)
        val phone = Device("phone", NextcloudStore(account))
        val tablet = Device("tablet", NextcloudStore(account))

        // The phone enables first, and the refusal at the end shows that later devices must give
        // this same password.
        phone.sync.enable("secret".toCharArray())
        val now = nowIso()
        phone.transactions.insertTransaction(
            Transaction(amount = 25.0, type = "expense", categoryId = 5, accountId = 1, note = "Lunch",
                transactionDate = now, createdAt = now, updatedAt = now),
        )
        // The insert made after enable is pushed by syncNow; the tablet sees it only after its own
        // enable and syncNow.
        phone.sync.syncNow()

        tablet.sync.enable("secret".toCharArray())
        tablet.sync.syncNow()
        val onTablet = tablet.byNote("Lunch")!!
        assertEquals(25.0, onTablet.amount, 0.001)

        // The later edit on the tablet wins on the phone.
        tablet.transactions.updateTransaction(tablet.transactions.getRawTransactionById(onTablet.id)!!.copy(amount = 40.0))
        // The edit changed only amount, 25 to 40, through a copy of the raw row. The tablet
        // uploads it first, then the phone pulls it.
        tablet.sync.syncNow()
        phone.sync.syncNow()
        assertEquals(40.0, phone.byNote("Lunch")!!.amount, 0.001)

        // Deletion travels the same way: the phone pushes, the tablet pulls, and byNote then finds
        // nothing.
        phone.transactions.deleteTransaction(phone.byNote("Lunch")!!.id)
        phone.sync.syncNow()
        tablet.sync.syncNow()
        assertNull(tablet.byNote("Lunch"))

        val stranger = Device("laptop", NextcloudStore(account))
        // enable suspends, so it runs in runBlocking inside the assertThrows lambda; a wrong
        // password comes out as an IOException whose message is checked next.
        val refused = assertThrows(IOException::class.java) { runBlocking { stranger.sync.enable("guess".toCharArray()) } }
        assertEquals("That isn't the sync password your other devices use", refused.message)
    }
}
