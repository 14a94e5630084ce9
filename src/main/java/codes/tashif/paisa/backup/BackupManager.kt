package codes.tashif.paisa.backup

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.sql.sqlTransaction
import codes.tashif.paisa.platform.nowMillis
import java.io.IOException
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates local-file and cloud backups: building archives, uploading to Drive or
 * Nextcloud, restoring, and rolling retention.
 */
class BackupManager(
    val prefs: BackupPrefs,
    private val db: AppDatabase,
    private val platform: CloudPlatform,
) {
    /** The remote store matching the current settings (null when none is configured and signed in). */
    fun store(config: BackupConfig = prefs.load()): BackupStore? = platform.storeFor(config)

    /** Builds a (sealed) backup archive from the current database. */
    suspend fun createArchive(): ByteArray {
        val data = sqlTransaction(db) { sql -> BackupArchive.export(sql, platform.appVersion) }
        return BackupCrypto.seal(data, prefs.encryptionKey())
    }

    /**
     * Backs up to the chosen remote and applies retention. Runs under the shared
     * backup lock, so it never overlaps a restore or delete.
     */
    suspend fun backupNow(): RemoteBackup = BackupLock.mutex.withLock {
        val remote = store() ?: throw IOException("Choose Google Drive or Nextcloud first")
        // The same timestamp names the file and is recorded as the success time.
        val now = nowMillis()
        try {
            val data = createArchive()
            val uploaded = remote.upload(BackupNames.forTime(now), data)
            prefs.recordSuccess(now, data.size.toLong())
            // Pruning runs after recordSuccess and swallows its own errors, so a failed cleanup
            // never marks a finished upload as failed.
            prune(remote, keep = uploaded)
            uploaded
        } catch (error: IOException) {
            val msg = error.message ?: "Backup failed"
            prefs.recordError(msg)
            throw error
        }
    }

    private suspend fun prune(remote: BackupStore, keep: RemoteBackup) {
        try {
            // With KEEP = 3, the new upload plus the first two other listed backups survive, and
            // the rest are deleted. The new upload is filtered out first so it can never be
            // deleted here.
            remote.list()
                .filterNot { it.id == keep.id }
                .drop(KEEP - 1)
                .forEach { remote.delete(it) }
        } catch (e: IOException) {
            // Pruning old backups is best-effort; the new backup already uploaded fine.
        }
    }

    /**
     * Returns an empty list when no store is configured, while delete and download throw instead.
     */
    suspend fun list(): List<RemoteBackup> = store()?.list().orEmpty()

    suspend fun delete(backup: RemoteBackup) = BackupLock.mutex.withLock {
        val remote = store() ?: throw IOException("No backup account connected")
        remote.delete(backup)
    }

    suspend fun download(backup: RemoteBackup): ByteArray =
        store()?.download(backup) ?: throw IOException("No backup account connected")

    fun checkSize(bytes: ByteArray): ByteArray {
        if (bytes.size > MAX_FILE_BYTES) throw IOException("Backup file is too large")
        return bytes
    }

    /**
     * Restores from raw archive bytes (remote or local file). Opens + parses fully
     * before touching the database, so a bad password or unreadable file fails safely.
     * @throws PasswordRequiredException when encrypted and no usable password exists.
     */
    suspend fun restore(data: ByteArray, password: CharArray? = null): RestoreResult =
        BackupLock.mutex.withLock {
            val header = BackupCrypto.readHeader(data)
            val key: BackupCrypto.DerivedKey? = if (!header.encrypted) {
                null
            } else {
                val saved = prefs.encryptionKey()
                when {
                    // An explicit password takes precedence over the saved key. The saved key is
                    // used only when it matches this header.
                    password != null -> BackupCrypto.deriveKey(password, header.salt!!, header.iterations)
                    saved != null && saved.matches(header) -> saved
                    else -> throw PasswordRequiredException()
                }
            }
            // Decrypting and parsing happen before the transaction, so a wrong key or a corrupt
            // file throws without touching the database.
            val plain = BackupCrypto.open(data, header, key)
            val snapshot = BackupArchive.parse(plain)
            sqlTransaction(db) { sql ->
                BackupArchive.restore(sql, snapshot)
                // Re-scan SMS from the start on this device and skip onboarding after a restore.
                sql.exec("UPDATE settings SET lastSmsScanAt = 0, onboardingCompleted = 1")
            }
            // Reached only after the transaction committed, so a failed restore keeps the old sync
            // progress.
            prefs.resetSyncProgress()
            platform.onDataReplaced()
            RestoreResult(snapshot.transactionCount, snapshot.createdAt)
        }

    fun schedule() = platform.reschedule()

    companion object {
        /** Number of remote backups kept after pruning, including the newest one. */
        const val KEEP = 3

        // 200 × 1024 × 1024 = 209,715,200 bytes.
        const val MAX_FILE_BYTES = 200 * 1024 * 1024
    }
}
