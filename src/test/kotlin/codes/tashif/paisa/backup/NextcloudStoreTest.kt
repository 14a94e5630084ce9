/*
 * Starts the Nextcloud server from stubs/NextcloudServer.java as a separate Java process before
 * each test, on a free local port with a new temp directory, and destroys it after. The test runs
 * the login flow to get an account, then takes one backup through NextcloudStore from upload to
 * listing, download and delete.
 */
package codes.tashif.paisa.backup

import android.app.Application
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signs in and backs up against the Nextcloud stand-in, `stubs/NextcloudServer.java`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // PaisaApplication needs the data layer
class NextcloudStoreTest {
    private lateinit var server: Process
    private lateinit var base: String

    @Before
    fun startServer() {
        // Binding port 0 and closing the socket yields a port that is free at that moment, which
        // the server then takes.
        val port = ServerSocket(0).use { it.localPort }
        val dir = Files.createTempDirectory("nextcloud").toString()
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/NextcloudServer.java", "$port", dir).start()
        // Reading that first line blocks until the server has started, so no request goes out
        // before it listens.
        server.inputStream.bufferedReader().readLine() // the "listening" line
        base = "http://127.0.0.1:$port"
    }

    @After
    fun stopServer() {
        server.destroy()
    }

    @Test
    fun loginFlowGivesAccountThatBacksUpListsRestoresAndDeletes() = runBlocking<Unit> {
        val flow = NextcloudStore.startLogin(base)
        // The user grants access in the browser.
        BackupHttp.client.submitForm(flow.loginUrl, parameters { append("user", "alice") })
        val account = NextcloudStore.pollLogin(flow)
        assertEquals("alice", account.userId)

        val store = NextcloudStore(account)
        val bytes = "encrypted archive".encodeToByteArray()
        // A name without a time, so the listed date is the server's getlastmodified.
        store.upload("paisa-backup-manual.paisa", bytes)
        val listed = store.list().single()
        assertEquals("paisa-backup-manual.paisa", listed.name)
        assertEquals(bytes.size.toLong(), listed.sizeBytes)
        // The listed time must fall within 60 seconds of the test's clock, and the download must
        // equal the uploaded bytes.
        assertTrue(abs(listed.createdAt - System.currentTimeMillis()) < 60_000)
        assertArrayEquals(bytes, store.download(listed))

        store.delete(listed)
        assertEquals(emptyList<RemoteBackup>(), store.list())
    }
}
