package codes.tashif.paisa.backup

import java.io.IOException
import kotlinx.coroutines.flow.Flow

/**
 * Backup and sync operations offered to the UI.
 */
interface BackupService {
    /** The persisted configuration. */
    fun loadConfig(): BackupConfig

    /** Emits whenever the persisted configuration changes. */
    fun configChanges(): Flow<Unit>

    // ── Provider connection ─────────────────────────────────────────────
    /** Connects Google Drive with an OAuth access token the caller already obtained. */
    suspend fun connectGoogle(accessToken: String): String?

    /** Resolves a Nextcloud account from the server and app-password credentials. */
    suspend fun verifyNextcloud(server: String, loginName: String, appPassword: String): NextcloudAccount

    /**
     * Declared so IOException reaches callers as a thrown error and not as a crash.
     */
    @Throws(IOException::class)
    suspend fun startNextcloudLogin(server: String): NextcloudLogin

    /**
     * Declared so IOException reaches callers as a thrown error and not as a crash.
     */
    @Throws(IOException::class)
    suspend fun pollNextcloudLogin(login: NextcloudLogin): NextcloudAccount
    fun setNextcloud(account: NextcloudAccount)

    /** Disconnects [provider] and clears its config. */
    suspend fun disconnect(provider: BackupProvider)

    /** Normalizes a user-typed server address. */
    fun normalizeNextcloudServer(input: String): String?

    /** Why [server] cannot be used, or null when it can. */
    fun nextcloudServerError(server: String): String?

    val nextcloudNeedsProxy: Boolean get() = false

    /**
     * By default there is no proxy, and setNextcloudProxy() ignores the value.
     */
    fun nextcloudProxy(): String? = null
    fun setNextcloudProxy(url: String?) {}

    // ── Backup now / scheduling ─────────────────────────────────────────
    suspend fun backupNow(): RemoteBackup
    /**
     * Not suspending; it only arranges future backups.
     */
    fun schedule()

    // ── Restore UI ──────────────────────────────────────────────────────
    suspend fun list(): List<RemoteBackup>
    suspend fun download(backup: RemoteBackup): ByteArray
    suspend fun delete(backup: RemoteBackup)

    // ── Setting changes ──────────────────────────────────────────────────
    fun setFrequency(frequency: BackupFrequency)
    fun setAllowCellular(allow: Boolean)
    /**
     * Passing null removes the stored key.
     */
    fun setEncryptionKey(key: BackupCrypto.DerivedKey?)

    /** The archive for a local share or save. */
    suspend fun createArchive(): ByteArray

    /** Imports an archive; returns the import result. */
    @Throws(BackupCrypto.WrongPasswordException::class, PasswordRequiredException::class)
    suspend fun restore(data: ByteArray, password: CharArray?): RestoreResult

    /**
     * File access is delegated per platform.
     */
    suspend fun readFile(file: BackupFile): ByteArray
    suspend fun writeFile(file: BackupFile, bytes: ByteArray)

    /** How many recent backups we keep. */
    val keptBackups: Int

    // ── End-to-end sync relay ───────────────────────────────────────────
    /** Why sync is unavailable, or null when it is available. */
    val syncUnavailableMessage: String?

    /** A human reason the current cloud cannot hold the relay, or null when it can. */
    val cloudUnavailableMessage: String?
    suspend fun enableSync(password: CharArray)
    fun disableSync()
    /**
     * Returns a summary of this run.
     */
    suspend fun syncNow(): SyncSummary
}
