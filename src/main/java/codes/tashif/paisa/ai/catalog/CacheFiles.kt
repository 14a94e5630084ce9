package codes.tashif.paisa.ai.catalog

import java.io.File

/** Atomic cache-file writes. */
object CacheFiles {
    /**
     * Writes [text] to [file] via a temp file + rename, so a crash mid-write can't leave a torn
     * file behind. Best effort: any failure returns false.
     */
    fun writeAtomically(file: File, text: String): Boolean {
        // With no parent directory the file cannot be placed, so the write fails.
        val dir = file.absoluteFile.parentFile ?: return false
        var tmp: File? = null
        return try {
            dir.mkdirs()
            // The temp file goes in the target's directory so the rename stays on one filesystem.
            tmp = File.createTempFile("${file.name}.", ".tmp", dir)
            tmp.writeText(text)
            tmp.renameTo(file)
        } catch (_: Exception) {
            false
        } finally {
            // After a successful rename the temp file is gone; this only removes leftovers.
            tmp?.takeIf { it.exists() }?.delete()
        }
    }
}
