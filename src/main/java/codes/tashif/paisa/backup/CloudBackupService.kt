/*
 * Implements BackupService mostly by forwarding calls to BackupManager, SyncManager and the
 * platform hooks, with a little glue around them. Setters that change the schedule write to prefs
 * first and then call manager.schedule(). Google Drive and Nextcloud setup get tokens, transport
 * and proxy settings from the hooks. The Nextcloud login flow object is carried opaquely in
 * NextcloudLogin.handle and cast back when polling, so polling needs a login made by
 * startNextcloudLogin.
 */
package codes.tashif.paisa.backup

import codes.tashif.paisa.sync.SyncManager
import java.io.IOException

/** Cloud backup and sync, built on [BackupManager], [SyncManager] and the platform hooks. */
class CloudBackupService(
    private val manager: BackupManager,
    private val sync: SyncManager,
    private val hooks: BackupServiceHooks,
) : BackupService {

    override val keptBackups = BackupManager.KEEP
    /**
     * Both messages are always null here, so this service never reports cloud backup or sync as
     * unavailable.
     */
    override val cloudUnavailableMessage: String? = null
    override val syncUnavailableMessage: String? = null

    override fun loadConfig(): BackupConfig = manager.prefs.load()
    override fun configChanges() = manager.prefs.store.changes()
    override fun schedule() = manager.schedule()

    override suspend fun list(): List<RemoteBackup> = manager.list()
    override suspend fun download(backup: RemoteBackup): ByteArray = manager.download(backup)
    override suspend fun delete(backup: RemoteBackup) = manager.delete(backup)
    override suspend fun backupNow(): RemoteBackup = manager.backupNow()
    override suspend fun createArchive(): ByteArray = manager.createArchive()

    /**
     * A wrong or missing password reaches the caller as these exceptions, passed straight up from
     * manager.restore.
     */
    @Throws(BackupCrypto.WrongPasswordException::class, PasswordRequiredException::class)
    override suspend fun restore(data: ByteArray, password: CharArray?): RestoreResult =
        manager.restore(data, password)

    override suspend fun writeFile(file: BackupFile, bytes: ByteArray) =
        hooks.writeFile(file, bytes)

    /**
     * The bytes read pass through checkSize before they are returned.
     */
    override suspend fun readFile(file: BackupFile): ByteArray =
        manager.checkSize(hooks.readFile(file))

    // -- Google Drive -------------------------------------------------------
    override suspend fun connectGoogle(accessToken: String): String? {
        // The token is given to the hooks before the email lookup, so it is kept even if the
        // lookup throws.
        hooks.rememberGoogleToken(accessToken)
        val email = GoogleDriveStore.email(accessToken)
        // Prefs record the account email returned by the lookup, and the same value is returned to
        // the caller.
        manager.prefs.setGoogle(email)
        return email
    }

    // -- Nextcloud ----------------------------------------------------------
    override fun normalizeNextcloudServer(input: String) = NextcloudStore.normalizeServer(input)
    override fun nextcloudServerError(server: String) = NextcloudStore.serverError(server)

    @Throws(IOException::class)
    override suspend fun startNextcloudLogin(server: String): NextcloudLogin {
        val flow = NextcloudStore.startLogin(server, hooks.nextcloudTransport())
        // loginUrl is exposed for the user to open, and the whole flow object travels along as the
        // handle for polling.
        return NextcloudLogin(loginUrl = flow.loginUrl, handle = flow)
    }

    /**
     * The handle is cast back to LoginFlow, so a NextcloudLogin that did not come from
     * startNextcloudLogin makes this cast throw.
     */
    @Throws(IOException::class)
    override suspend fun pollNextcloudLogin(login: NextcloudLogin) =
        NextcloudStore.pollLogin(login.handle as NextcloudStore.Companion.LoginFlow, hooks.nextcloudTransport())

    override suspend fun verifyNextcloud(server: String, loginName: String, appPassword: String) =
        NextcloudStore.verify(server, loginName, appPassword, hooks.nextcloudTransport())

    override fun setNextcloud(account: NextcloudAccount) = manager.prefs.setNextcloud(account)

    override val nextcloudNeedsProxy get() = hooks.nextcloudNeedsProxy
    override fun nextcloudProxy() = hooks.nextcloudProxy()
    override fun setNextcloudProxy(url: String?) = hooks.setNextcloudProxy(url)

    override suspend fun disconnect(provider: BackupProvider) {
        if (provider == BackupProvider.GOOGLE_DRIVE) {
            // A failed revocation must never strand the user: local sign-out proceeds.
            try {
                // Revocation is tried only when the hooks still hold a token, and only an
                // IOException is caught here.
                hooks.googleTokenForRevoke()?.let { token -> GoogleDriveStore.revoke(token) }
            } catch (error: IOException) {
                Unit
            }
            // Once past the try, the hooks forget the Google account whether or not revocation
            // succeeded.
            hooks.forgetGoogle()
        }
        // Prefs are cleared before schedule() is called, the same order that setFrequency and
        // setAllowCellular use.
        manager.prefs.disconnect()
        manager.schedule()
    }

    // -- Schedule -----------------------------------------------------------
    override fun setFrequency(frequency: BackupFrequency) {
        manager.prefs.setFrequency(frequency)
        manager.schedule()
    }

    override fun setAllowCellular(allow: Boolean) {
        manager.prefs.setAllowCellular(allow)
        manager.schedule()
    }

    // -- Encryption ---------------------------------------------------------
    override fun setEncryptionKey(key: BackupCrypto.DerivedKey?) =
        manager.prefs.setEncryptionKey(key)

    // -- Sync ---------------------------------------------------------------
    override suspend fun enableSync(password: CharArray) = sync.enable(password)
    override fun disableSync() = sync.disable()

    /**
     * The sync result's received, sent and devices values are copied into the SyncSummary returned
     * by the service.
     */
    override suspend fun syncNow(): SyncSummary = sync.syncNow().let {
        SyncSummary(it.received, it.sent, it.devices)
    }
}
