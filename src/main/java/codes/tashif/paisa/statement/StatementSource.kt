package codes.tashif.paisa.statement

/** A file the user picked (a statement, a bill photo, a CSV), read on demand. */
interface StatementSource {
    /** The file's name or path as the platform gives it, if any. */
    val name: String?
    val mimeType: String?

    /** The name to show; may throw when the file is gone. */
    suspend fun displayName(): String?

    /** The file's bytes, or null when it can't be opened; throws [StatementFileTooLargeException] above [maxBytes]. */
    suspend fun readBytes(maxBytes: Int = MAX_BYTES): ByteArray?

    /** The text layer of a PDF, or "" when there is none. */
    suspend fun pdfText(): String

    companion object {
        const val MAX_BYTES = 20 * 1024 * 1024
    }
}
