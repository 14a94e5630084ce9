/*
 * Implements StatementSource over a ContentResolver, with every read done on the AI IO dispatcher.
 * displayName asks the provider for DISPLAY_NAME. readBytes detects files over the limit by
 * reading one byte past it. pdfText extracts page text through PdfRenderer, and only on Android 15
 * and up.
 */
package codes.tashif.paisa.statement

import android.content.ContentResolver
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import codes.tashif.paisa.ai.aiIoDispatcher
import kotlinx.coroutines.withContext

/** A picked file behind a content (or file) [Uri], read through the [ContentResolver]. */
class UriStatementSource(
    private val resolver: ContentResolver,
    val uri: Uri,
) : StatementSource {
    override val name: String? get() = uri.lastPathSegment
    /**
     * Resolved once at construction, with any resolver error turned into null.
     */
    override val mimeType: String? = runCatching { resolver.getType(uri) }.getOrNull()

    override suspend fun displayName(): String? = withContext(aiIoDispatcher) {
        // When there is no cursor or no row, the last path segment after '/' is used.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: name?.substringAfterLast('/')
    }

    override suspend fun readBytes(maxBytes: Int): ByteArray? = withContext(aiIoDispatcher) {
        resolver.openInputStream(uri)?.use { input ->
            val bytes = input.readNBytes(maxBytes + 1)
            if (bytes.size > maxBytes) throw StatementFileTooLargeException(maxBytes)
            bytes
        }
    }

    /** The PDF's text layer where the platform can read it (Android 15 and up), else "". */
    override suspend fun pdfText(): String = withContext(aiIoDispatcher) {
        if (Build.VERSION.SDK_INT < 35) return@withContext ""
        // Any error while opening or reading gives "", so the caller treats the PDF as having no
        // text layer. Pages are joined with line breaks.
        runCatching {
            resolver.openFileDescriptor(uri, "r")?.use { fd ->
                PdfRenderer(fd).use { pdf ->
                    (0 until pdf.pageCount).joinToString("\n") { index ->
                        pdf.openPage(index).use { page -> page.textContents.joinToString("\n") { it.text } }
                    }
                }
            }.orEmpty()
        }.getOrDefault("")
    }
}
