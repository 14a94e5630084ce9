/*
 * Exposes the backup screen's state as flows: the persisted config, the remote archive list, a
 * busy caption, a restore waiting for a password, and one-shot messages and restore results. Each
 * user action hands its work to BackupService. Long operations go through run, which shows a
 * caption, turns IOException and RuntimeException into messages, and re-reads the config
 * afterwards. A restore that needs a password keeps its bytes in pendingRestore until
 * restoreWithPassword or cancelPendingRestore is called.
 */
package codes.tashif.paisa.ui.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import codes.tashif.paisa.backup.BackupConfig
import codes.tashif.paisa.backup.BackupCrypto
import codes.tashif.paisa.backup.BackupFile
import codes.tashif.paisa.backup.BackupFrequency
import codes.tashif.paisa.backup.BackupProvider
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.backup.NextcloudAccount
import codes.tashif.paisa.backup.PasswordRequiredException
import codes.tashif.paisa.backup.RemoteBackup
import codes.tashif.paisa.backup.RestoreResult
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.platform.formatMediumDateTime

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the backup / sync screen.
 */
class BackupViewModel(
    private val service: BackupService,
    private val appLockGuard: AppLockGuard,
) : ViewModel() {

    /**
     * Loaded from the service when the view model is built, then replaced by reload() after each
     * change and by the configChanges collector in init.
     */
    private val _config = MutableStateFlow(service.loadConfig())
    val config: StateFlow<BackupConfig> = _config.asStateFlow()

    /** Listed remote archives. Null = not loaded yet. */
    private val _remote = MutableStateFlow<List<RemoteBackup>?>(null)
    /**
     * Becomes an empty list (not null) once a load finishes, fails, or there is no provider, so
     * the UI can tell "nothing there" apart from "not loaded".
     */
    val remote: StateFlow<List<RemoteBackup>?> = _remote.asStateFlow()

    /**
     * A non-null caption means an operation is running; run uses it as a lock, and attemptRestore
     * and enableSync rewrite it mid-operation.
     */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()

    /**
     * Keeps the label and downloaded bytes, so a password retry does not need to download or read
     * the file again.
     */
    private val _pendingRestore = MutableStateFlow<PendingRestore?>(null)
    val pendingRestore: StateFlow<PendingRestore?> = _pendingRestore.asStateFlow()

    /**
     * The buffer of 4 lets say() use tryEmit without suspending while collectors are slow; with
     * the default SUSPEND overflow, tryEmit fails and the message is dropped once four are queued.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** Emits each successful restore result. */
    private val _restored = MutableSharedFlow<RestoreResult>(extraBufferCapacity = 1)
    val restored: SharedFlow<RestoreResult> = _restored.asSharedFlow()

    /**
     * The collector is launched before refreshList, and refreshList reads the provider from the
     * config already loaded at construction.
     */
    init {
        // Re-read the config whenever the service reports a change.
        viewModelScope.launch {
            service.configChanges().collect { _config.value = service.loadConfig() }
        }
        refreshList()
    }

    /** Re-read the persisted config. */
    private fun reload() {
        _config.value = service.loadConfig()
    }

    fun onExternalActivityLaunched() = appLockGuard.onExternalActivityLaunched()

    fun showMessage(message: String) = say(message)

    val keptBackups get() = service.keptBackups

    val cloudUnavailableMessage get() = service.cloudUnavailableMessage

    val nextcloudNeedsProxy get() = service.nextcloudNeedsProxy

    fun nextcloudProxy() = service.nextcloudProxy()

    fun setNextcloudProxy(url: String) = service.setNextcloudProxy(url)

    fun nextcloudServerError(server: String) = service.nextcloudServerError(server)

    private fun say(message: String) {
        _messages.tryEmit(message)
    }

    /**
     * Reject a second operation while one runs.
     */
    private fun run(status: String, block: suspend () -> Unit) {
        // A call made while another operation's caption is set returns at once, without a message.
        if (_busy.value != null) return
        viewModelScope.launch {
            _busy.value = status
            try {
                block()
            } catch (e: IOException) {
                // A null exception message falls back to the generic text; exceptions outside
                // these two types are not caught here.
                say(e.message ?: "Something went wrong")
            } catch (e: RuntimeException) {
                // Surface the error instead of failing silently.
                say(e.message ?: "Something went wrong")
            } finally {
                // Runs after success and after failure, so the caption always clears and the
                // config matches what the service persisted.
                _busy.value = null
                reload()
            }
        }
    }

    fun refreshList() {
        // With no provider the service is never asked for a list.
        if (_config.value.provider == BackupProvider.NONE) {
            _remote.value = emptyList()
            return
        }
        // This is not wrapped in run, so it leaves busy alone and can run next to an operation;
        // when called inside run it returns before the list arrives.
        viewModelScope.launch {
            try {
                _remote.value = service.list()
            } catch (e: IOException) {
                say(e.message ?: "Couldn't load backups")
                _remote.value = emptyList()
            }
        }
    }

    // --- Connecting -------------------------------------------------------

    /**
     * Turn the Google access token into a connection.
     */
    fun onGoogleAuthorized(accessToken: String?) = run("Connecting…") {
        // A missing token becomes an IOException, which run shows as a message.
        val token = accessToken ?: throw IOException("Google returned no access token")
        val email = service.connectGoogle(token)
        reload()
        // The backup schedule is set only after the config has been reloaded with the new
        // connection.
        service.schedule()
        refreshList()
        say(if (email != null) "Connected $email" else "Connected Google Drive")
    }

    fun onGoogleAuthFailed(message: String) = say(message)

    // --- Nextcloud --------------------------------------------------------

    private val _nextcloudLoginUrl = MutableStateFlow<String?>(null)
    val nextcloudLoginUrl: StateFlow<String?> = _nextcloudLoginUrl.asStateFlow()
    private var nextcloudPoll: Job? = null

    /**
     * Start the browser login on the Nextcloud server the user typed.
     */
    fun connectNextcloud(serverInput: String) {
        // A null result means the input could not be turned into a server address.
        val server = service.normalizeNextcloudServer(serverInput)
        if (server == null) {
            say("Enter your Nextcloud address")
            return
        }
        service.nextcloudServerError(server)?.let {
            say(it)
            return
        }
        // Cancelling the previous poll keeps only one browser login waiting at a time.
        nextcloudPoll?.cancel()
        nextcloudPoll = viewModelScope.launch {
            try {
                val login = service.startNextcloudLogin(server)
                // Publishing the URL lets the UI open the browser while pollNextcloudLogin
                // suspends until the login completes.
                _nextcloudLoginUrl.value = login.loginUrl
                val account = service.pollNextcloudLogin(login)
                finishNextcloud(account)
            } catch (e: IOException) {
                say(e.message ?: "Couldn't reach Nextcloud")
            } finally {
                // Clears the URL on success, on error and on cancellation alike.
                _nextcloudLoginUrl.value = null
            }
        }
    }

    /** Stops a running login poll. */
    fun cancelNextcloudLogin() {
        // Cancelling reaches the poll's finally block too, but the URL is cleared here right away.
        nextcloudPoll?.cancel()
        _nextcloudLoginUrl.value = null
    }

    /**
     * Connect with an address, a username and an app password.
     */
    fun connectNextcloudManual(serverInput: String, user: String, appPassword: String) {
        val address = service.normalizeNextcloudServer(serverInput)
        // Blank checks run on the untrimmed values, so input made only of whitespace is rejected
        // before any network call.
        if (address == null || user.isBlank() || appPassword.isBlank()) {
            say("Fill in the address, username and app password")
            return
        }
        service.nextcloudServerError(address)?.let {
            say(it)
            return
        }
        run("Connecting…") {
            val account = service.verifyNextcloud(
                address,
                user.trim(),
                appPassword.trim(),
            )
            finishNextcloud(account)
        }
    }

    /**
     * Used by both the browser login and the manual login; the browser path calls it from the poll
     * coroutine, so no busy caption is shown.
     */
    private suspend fun finishNextcloud(account: NextcloudAccount) {
        service.setNextcloud(account)
        reload()
        service.schedule()
        refreshList()
        say("Connected ${account.loginName} on ${urlHost(account.serverUrl)}")
    }

    fun disconnect() = run("Disconnecting…") {
        // The provider is read before disconnecting, because the reload afterwards changes the
        // config.
        val provider = _config.value.provider
        service.disconnect(provider)
        reload()
        // The list is cleared locally; nothing in the cloud is deleted.
        _remote.value = emptyList()
        say("Disconnected. Backups already uploaded were left in place.")
    }

    // --- Settings ---------------------------------------------------------

    fun setFrequency(frequency: BackupFrequency) {
        service.setFrequency(frequency)
        reload()
    }

    fun setAllowCellular(allow: Boolean) {
        service.setAllowCellular(allow)
        reload()
    }

    /** Derive the key off the main thread. */
    fun enableEncryption(password: String) = run("Setting password…") {
        // Key derivation runs on Dispatchers.Default, and a fresh salt is generated each time
        // encryption is turned on.
        val key = withContext(Dispatchers.Default) {
            BackupCrypto.deriveKey(password.toCharArray(), BackupCrypto.newSalt())
        }
        service.setEncryptionKey(key)
        say("Encryption on. New backups need this password to restore.")
    }

    /**
     * Not routed through run, so it takes effect even while an operation is busy.
     */
    fun disableEncryption() {
        service.setEncryptionKey(null)
        reload()
        say("Encryption off. New backups won't need a password.")
    }

    /**
     * Turn on cross-device sync with the given password.
     */
    fun enableSync(password: String) {
        // Checked before run, so an unavailable sync shows its reason without setting a busy
        // caption.
        service.syncUnavailableMessage?.let {
            say(it)
            return
        }
        run("Turning on sync…") {
            service.enableSync(password.toCharArray())
            reload()
            // Pick up anything other devices already wrote.
            _busy.value = "Syncing…"
            val outcome = service.syncNow()
            say(
                if (outcome.devices == 0) {
                    "Sync is on. Turn it on with the same password on your other devices."
                } else {
                    "Sync is on. Got ${outcome.received.plural("change")} from ${outcome.devices.plural("device")}."
                },
            )
        }
    }

    fun disableSync() {
        // Leaves the data on this device and in the cloud in place.
        service.disableSync()
        reload()
        say("Sync is off. Data on this device and in the cloud stays.")
    }

    /** Runs one sync pass. */
    fun syncNow() = run("Syncing…") {
        val outcome = service.syncNow()
        say(
            when {
                // For example, sent 0 and received 0 gives "Already up to date", while sent 1 and
                // received 3 gives "Sent 1 change, got 3 changes".
                outcome.received == 0 && outcome.sent == 0 -> "Already up to date"
                else ->
                    "Sent ${outcome.sent.plural("change")}, got ${outcome.received.plural("change")}"
            },
        )
    }

    /**
     * For example, 1.plural("device") gives "1 device" and 0.plural("device") gives "0 devices".
     */
    private fun Int.plural(word: String) = "$this $word${if (this == 1) "" else "s"}"

    fun backupNow() = run("Backing up…") {
        val uploaded = service.backupNow()
        // The list reload is launched on its own, so the message below can appear before the new
        // archive shows up.
        refreshList()
        say("Backed up ${formatSize(uploaded.sizeBytes)}")
    }

    // --- Files ------------------------------------------------------------

    fun exportToFile(file: BackupFile) = run("Saving file…") {
        val bytes = service.createArchive()
        service.writeFile(file, bytes)
        say("Saved ${formatSize(bytes.size.toLong())} backup file")
    }

    fun restoreRemote(backup: RemoteBackup) = run("Downloading…") {
        val bytes = service.download(backup)
        // The archive's creation date becomes the label shown if a password prompt follows.
        attemptRestore(formatDate(backup.createdAt), bytes, password = null)
    }

    /**
     * Remove one archive from the cloud.
     */
    fun deleteRemote(backup: RemoteBackup) = run("Deleting…") {
        service.delete(backup)
        // The deleted entry is filtered out locally instead of listing the cloud again; a list
        // that has not loaded yet stays null.
        _remote.value = _remote.value?.filterNot { it.id == backup.id }
        say("Deleted the backup from ${formatDate(backup.createdAt)}")
    }

    fun restoreFromFile(file: BackupFile) = run("Reading file…") {
        val bytes = service.readFile(file)
        attemptRestore("selected file", bytes, password = null)
    }

    fun restoreWithPassword(password: String) {
        val pending = _pendingRestore.value ?: return
        // Cleared before the attempt so the prompt closes; attemptRestore puts it back if the
        // password is wrong.
        _pendingRestore.value = null
        run("Restoring…") {
            attemptRestore(pending.label, pending.data, password.toCharArray())
        }
    }

    fun cancelPendingRestore() {
        _pendingRestore.value = null
    }

    /**
     * Success sends a message and a result; a missing password parks the data silently; a wrong
     * password reports the error and parks the data again; any other exception goes up to run.
     */
    private suspend fun attemptRestore(label: String, data: ByteArray, password: CharArray?) {
        // Show the restore step instead of the previous caption.
        _busy.value = "Restoring…"
        try {
            val result = service.restore(data, password)
            say(
                "Restored ${result.transactions} transaction${if (result.transactions == 1) "" else "s"} " +
                    "from ${formatDate(result.backupCreatedAt)}",
            )
            // With a buffer of one, a second result sent before the first is collected is dropped.
            _restored.tryEmit(result)
        } catch (_: PasswordRequiredException) {
            _pendingRestore.value = PendingRestore(label, data)
        } catch (_: BackupCrypto.WrongPasswordException) {
            say("Wrong password")
            _pendingRestore.value = PendingRestore(label, data)
        }
    }

    companion object {
        /**
         * 1024 is the unit step: 1023 gives "1023 B", 1536 passes 1.5 to formatFixed with no
         * decimals, and 2621440 passes 2.5 with one decimal before " MB" is added.
         */
        fun formatSize(bytes: Long): String = when {
            bytes >= 1024L * 1024L -> formatFixed(bytes / (1024.0 * 1024.0), 1) + " MB"
            bytes >= 1024L -> formatFixed(bytes / 1024.0, 0) + " KB"
            else -> "$bytes B"
        }

        fun formatDate(millis: Long): String = formatMediumDateTime(millis)
    }
}
