package codes.tashif.paisa.ai.catalog

import android.content.Context
import java.io.File

/**
 * [AiCacheStore] backed by a directory of plain files inside the app's sandbox.
 *
 * By default the directory is `noBackupFilesDir/ai`. Writes go through
 * [CacheFiles.writeAtomically]; failed reads yield `null`.
 */
class FileAiCacheStore(private val dir: File) : AiCacheStore {

    /**
     * noBackupFilesDir is excluded from Android auto backup, so cached catalogs are not restored
     * onto another device.
     */
    constructor(context: Context) : this(File(context.noBackupFilesDir, "ai"))

    /**
     * A missing file and an I/O error both give null, and callers cannot tell them apart.
     */
    override fun read(name: String): String? = runCatching {
        File(dir, name).takeIf { it.exists() }?.readText()
    }.getOrNull()

    override fun write(name: String, text: String): Boolean =
        CacheFiles.writeAtomically(File(dir, name), text)
}
