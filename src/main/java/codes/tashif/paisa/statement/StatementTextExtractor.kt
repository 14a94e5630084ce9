package codes.tashif.paisa.statement

import codes.tashif.paisa.ai.LlmPdf
import codes.tashif.paisa.ai.aiIoDispatcher
import kotlin.io.encoding.Base64
import kotlinx.coroutines.withContext

/**
 * Gets the statement text out of whatever the user picked.
 *
 * - CSV / TXT: read as-is.
 * - PDF: use the platform text extractor ([StatementSource.pdfText]).
 * - Unknown: try to read it as text, falling back to PDF text extraction if that yields nothing or PDF data.
 *
 * [readPdf] returns the raw PDF ([LlmPdf]) so it can be handed to the model directly.
 */
object StatementTextExtractor {
    private const val MAX_PDF_BYTES = 15 * 1024 * 1024

    suspend fun extract(source: StatementSource): String = withContext(aiIoDispatcher) {
        val mime = source.mimeType?.lowercase() ?: ""
        val name = source.name?.lowercase() ?: ""
        val text = when {
            // PDF: extract text on-device.
            mime.contains("pdf") || name.endsWith(".pdf") -> source.pdfText()

            // Plain text / CSV — read as-is.
            mime.contains("csv") || name.endsWith(".csv") ||
                mime.contains("text") || name.endsWith(".txt") || name.endsWith(".tsv") ->
                extractText(source)

            // Unknown — sniff: try to read it as text, falling back to PDF text extraction.
            else -> {
                // A read failure, blank text or a PDF header falls through to PDF extraction instead of failing.
                val sniffed = runCatching { extractText(source) }.getOrDefault("")
                if (sniffed.isBlank() || sniffed.trimStart().startsWith("%PDF")) source.pdfText() else sniffed
            }
        }
        text.trim()
    }

    internal suspend fun extractText(source: StatementSource): String =
        source.readBytes()?.decodeToString().orEmpty()

    fun isPdf(source: StatementSource): Boolean {
        val mime = source.mimeType?.lowercase() ?: ""
        val name = source.name?.lowercase() ?: ""
        return mime.contains("pdf") || name.endsWith(".pdf")
    }

    /** Reads the PDF for the model; null if it is empty or larger than [MAX_PDF_BYTES]. */
    suspend fun readPdf(source: StatementSource): LlmPdf? = withContext(aiIoDispatcher) {
        val bytes = try {
            source.readBytes(MAX_PDF_BYTES)
        } catch (e: StatementFileTooLargeException) {
            null
        }
        if (bytes == null || bytes.isEmpty()) return@withContext null
        LlmPdf(Base64.encode(bytes), name = source.name?.substringAfterLast('/'))
    }

    /**
     * Splits [text] into chunks of at most [maxChars], preferring to break at line ends and
     * repeating roughly [overlapChars] of the previous chunk at the start of the next one.
     */
    fun chunkText(text: String, maxChars: Int = 12000, overlapChars: Int = 500): List<String> {
        if (text.length <= maxChars) return listOf(text)
        val chunks = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + maxChars, text.length)
            if (end < text.length) {
                val newline = text.lastIndexOf('\n', end)
                // Break at a line end only past half of maxChars, so chunks never shrink below
                // half size.
                if (newline > start + maxChars / 2) end = newline
            }
            chunks.add(text.substring(start, end).trim())
            if (end >= text.length) break
            // Overlap restarts at a whole line: with the defaults, a chunk ending at 12000 makes
            // the next start at the last line break at or before 11500. With no line break past
            // start, there is no overlap and the next chunk starts at end.
            val next = text.lastIndexOf('\n', maxOf(start, end - overlapChars)).takeIf { it > start } ?: end
            start = if (next > start) next else end
            // Both choices of start lie past the previous start, so the loop always advances.
            while (start < text.length && text[start].isWhitespace()) start++
        }
        // Trimming can leave whitespace-only chunks, which are dropped.
        return chunks.filter { it.isNotBlank() }
    }
}
