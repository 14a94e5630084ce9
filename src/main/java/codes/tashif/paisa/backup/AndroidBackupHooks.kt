package codes.tashif.paisa.backup

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.IOException

/**
 * Platform half of the backup service: on-device file I/O through the content resolver
 * and the silent Google token used for revoking access.
 */
class AndroidBackupHooks(context: Context) : BackupServiceHooks {

    private val app = context.applicationContext

    override suspend fun googleTokenForRevoke(): String? = GoogleDriveAuth.silentToken(app)

    override suspend fun writeFile(file: BackupFile, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // The resolver can return null instead of throwing, so null becomes an IOException like
        // any other I/O failure.
        val out = app.contentResolver.openOutputStream(file.uri, "wt")
            ?: throw IOException("Couldn't open that file")
        out.use { it.write(bytes) }
    }

    override suspend fun readFile(file: BackupFile): ByteArray = withContext(Dispatchers.IO) {
        val input = app.contentResolver.openInputStream(file.uri)
            ?: throw IOException("Couldn't open that file")
        // Reads the whole file into memory; use closes the stream even if reading fails.
        input.use { it.readBytes() }
    }
}
