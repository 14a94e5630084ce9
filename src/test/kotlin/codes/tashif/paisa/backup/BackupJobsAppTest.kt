package codes.tashif.paisa.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.sync.SyncFileNames
import codes.tashif.paisa.ui.backup.BackupViewModel
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** More → Backup as a user runs it: a file, the Nextcloud stand-in, scheduled backups, and sync through it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    private val cloudDir = Files.createTempDirectory("nextcloud").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null

    @After
    fun stop() {
        server?.destroy()
    }

    private fun addTransaction(note: String) = runBlocking {
        val now = nowIso()
        app.get<TransactionRepository>().insertTransaction(
            Transaction(amount = 99.0, type = "expense", categoryId = 5, accountId = 1, note = note,
                transactionDate = now, createdAt = now, updatedAt = now),
        )
    }

    private fun deleteTransaction(note: String) = runBlocking {
        val transactions = app.get<TransactionRepository>()
        transactions.deleteTransaction(transactions.allTransactions.first().single { it.note == note }.id)
    }

    /** Taps the last (a dialog's, when one shows) clickable item showing [text], scrolled into view. */
    private fun tap(text: String, inDialog: Boolean = false) {
        app.waitFor(text, substring = false)
        val node = app.compose.onAllNodes(hasText(text) and hasClickAction()).onLast()
        (if (inDialog) node else node.performScrollTo()).performSemanticsAction(SemanticsActions.OnClick)
        app.compose.waitForIdle()
    }

    private fun openBackup() {
        app.onboard()
        app.click("More")
        app.click("Backup")
        app.waitFor("Restore from file")
    }

    /**
     * Once the restore has brought [note] back, it shows on Home. The main looper runs while waiting, since the
     * restore goes on there once its download is in, and a check of the database alone would never run it.
     */
    private fun backToHome(note: String) {
        app.compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { app.get<TransactionRepository>().allTransactions.first().any { it.note == note } }
        }
        app.compose.activity.onBackPressedDispatcher.onBackPressed()
        app.click("Home")
        app.waitFor(note)
    }

    /** Answers the system document picker the app just opened with [uri]. */
    private fun pick(uri: Uri) {
        val activity = shadowOf(app.compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the stand-in and connects to it through the sheet's username & app-password form. */
    private fun connectNextcloud() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/NextcloudServer.java", "$port", cloudDir.path).start()
            .also { it.inputStream.bufferedReader().readLine() }
        // An app password the user made on the server (its sign-in page issues them).
        val appPassword = runBlocking {
            val flow = NextcloudStore.startLogin("http://127.0.0.1:$port")
            BackupHttp.client.submitForm(flow.loginUrl, parameters { append("user", "bob") })
            NextcloudStore.pollLogin(flow).appPassword
        }
        tap("Nextcloud")
        app.waitFor("Connect Nextcloud")
        app.type("Nextcloud URL", "http://127.0.0.1:$port")
        app.click("Use username & password instead")
        app.type("User", "bob")
        app.type("Password", appPassword)
        app.click("Connect")
        app.waitFor("Connected bob on 127.0.0.1")
    }

    /** Types into a password dialog; tests that open one run at 320dp, since a wider window loops a dialog holding a text field (robolectric#8460). */
    private fun typePassword(password: String, repeat: Boolean = true) {
        app.type("Password", password)
        if (repeat) app.type("Repeat password", password)
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun encryptedFileBackupRestoresOnlyWithItsPassword() {
        addTransaction("Biryani")
        openBackup()
        tap("Encrypted backup")
        typePassword("hunter2")
        tap("Turn on", inDialog = true)
        app.waitFor("Encryption on.")
        val file = File(cloudDir, "paisa.paisa")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apaisa.paisa")
        shadowOf(app.compose.activity.contentResolver).apply {
            registerOutputStreamSupplier(uri) { FileOutputStream(file) }
            registerInputStreamSupplier(uri) { FileInputStream(file) }
        }
        tap("Save backup to file")
        pick(uri)
        app.waitFor("backup file")

        // As on a new phone: the app keeps no key of the file's password.
        tap("Encrypted backup")
        tap("Turn off", inDialog = true)
        deleteTransaction("Biryani")
        tap("Restore from file")
        pick(uri)
        app.waitFor("Enter password")
        typePassword("hunter3", repeat = false)
        tap("Restore", inDialog = true)
        app.waitFor("Wrong password")
        typePassword("hunter2", repeat = false)
        tap("Restore", inDialog = true)
        backToHome("Biryani")
    }

    @Test
    fun nextcloudBackupNowIsListedAndRestores() {
        addTransaction("Dinner")
        openBackup()
        connectNextcloud()
        tap("Back up now")
        app.waitFor("Backed up")

        val uploaded = File(cloudDir, "bob/Paisa").listFiles()!!.single()
        val row = "${BackupViewModel.formatSize(uploaded.length())} · Nextcloud"
        app.waitFor(row)
        deleteTransaction("Dinner")
        tap(row)
        app.waitFor("Restore this backup?")
        tap("Restore", inDialog = true)
        backToHome("Dinner")
    }

    @Test
    fun dailyBackupIsScheduledAndItsWorkerBacksUp() {
        openBackup()
        connectNextcloud()
        tap("Back up")
        tap("Daily", inDialog = true)
        tap("Done", inDialog = true)
        app.waitFor("Daily")

        val context = app.compose.activity.application
        val scheduled = WorkManager.getInstance(context).getWorkInfosForUniqueWork("paisa_backup_periodic").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // What WorkManager runs when the day is up: the worker built by the app's own factory.
        val factory = (context as Configuration.Provider).workManagerConfiguration.workerFactory
        val worker = TestListenableWorkerBuilder.from(context, BackupWorker::class.java).setWorkerFactory(factory).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(1, File(cloudDir, "bob/Paisa").listFiles()!!.count { it.isFile })
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun syncOnNextcloudSendsEncryptedChangeFiles() {
        openBackup()
        connectNextcloud()
        tap("Sync between devices")
        typePassword("secret")
        tap("Turn on", inDialog = true)
        app.waitFor("Sync is on.")
        addTransaction("Lunch")
        tap("Sync now")
        app.compose.waitUntil(10_000) { app.shows("Sent ") || app.shows("up to date") }
        assertTrue(app.shows("Sent "))
        val changes = File(cloudDir, "bob/Paisa/sync").listFiles()!!
        assertTrue(changes.isNotEmpty() && changes.all { SyncFileNames.isSyncFile(it.name) })
        assertTrue(changes.none { it.readText().contains("Lunch") }) // sealed with the sync password
    }
}
