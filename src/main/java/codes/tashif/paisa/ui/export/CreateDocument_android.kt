/*
 * Connects the system create-document picker to an ExportSink. Calling the returned function opens
 * the picker with a suggested name. The chosen URI is then opened for writing and passed to onSink
 * as a stream-backed sink, or as null plus an error message on failure.
 */
package codes.tashif.paisa.ui.export

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import codes.tashif.paisa.export.ExportSink
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberCreateDocument(
    mimeType: String,
    onSink: (ExportSink?, String?) -> Unit,
): (name: String) -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeType)) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // Mode "wt" truncates any existing file content before writing.
            val stream = context.contentResolver.openOutputStream(uri, "wt")
            if (stream != null) onSink(StreamSink(stream), null)
            else onSink(null, "Failed to open destination")
        } catch (e: Exception) {
            onSink(null, e.message ?: "Failed to open destination")
        }
    }
    return { name -> launcher.launch(name) }
}

/** `ExportSink` backed by an `OutputStream`; writes run on the IO dispatcher. */
private class StreamSink(private val out: OutputStream) : ExportSink {
    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) { out.write(bytes) }
    override fun close() {
        try {
            // Close errors are swallowed so closing the sink never throws.
            out.close()
        } catch (_: Exception) {
        }
    }
}
