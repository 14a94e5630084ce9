package codes.tashif.paisa.backup

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import codes.tashif.paisa.PaisaAppRule
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * More → Backup → Google Drive with the sign-in stand-in, backing up to the Drive stand-in
 * (`stubs/GoogleDriveServer.java` on port 443 with its files in target/drive-standin). The JVM must start
 * with -Djdk.net.hosts.file=target/drive-standin/hosts -Djavax.net.ssl.trustStore=target/drive-standin/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit, so the app's own www.googleapis.com URLs reach it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [StandInGoogleIdentity::class, StandInGoogleApiAvailability::class])
class GoogleDriveAppTest {
    @get:Rule
    val app = PaisaAppRule()

    private val server = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/GoogleDriveServer.java", "443",
        File("target/drive-standin").absolutePath,
    ).start().also { it.inputStream.bufferedReader().readLine() }

    @After
    fun stop() {
        server.destroy()
    }

    @Test
    fun connectedDriveBacksUpAndListsTheBackup() {
        app.onboard()
        app.click("More")
        app.click("Backup")
        app.waitFor("Google Drive", substring = false)
        app.compose.onAllNodes(hasText("Google Drive") and hasClickAction()).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Connected Google Drive")
        app.click("Back up now")
        app.waitFor("Backed up")
        app.waitFor("· Google Drive")

        // A hundred sync files newer than that backup fill a page of the folder's listing; the backup is still listed.
        val backups = app.get<BackupService>()
        val backup = runBlocking { backups.list() }.first()
        val store = File("target/drive-standin")
        val syncFiles = (1..100).map { File(store, "synctest$it") }
        try {
            for ((i, file) in syncFiles.withIndex()) {
                file.writeText("")
                File("${file.path}.meta").writeText("${Instant.now().truncatedTo(ChronoUnit.MILLIS)}\npaisa-sync-test-${"%08d".format(i)}-f.chg")
            }
            assertTrue(runBlocking { backups.list() }.any { it.id == backup.id })
        } finally {
            syncFiles.forEach { it.delete(); File("${it.path}.meta").delete() }
        }
    }
}
