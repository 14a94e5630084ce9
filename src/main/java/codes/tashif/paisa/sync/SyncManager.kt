package codes.tashif.paisa.sync

import codes.tashif.paisa.backup.BackupCrypto
import codes.tashif.paisa.backup.BackupLock
import codes.tashif.paisa.backup.BackupPrefs
import codes.tashif.paisa.backup.BackupProvider
import codes.tashif.paisa.backup.BackupStore
import codes.tashif.paisa.backup.CloudPlatform
import codes.tashif.paisa.backup.RemoteBackup
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.sql.sqlRead
import codes.tashif.paisa.data.sql.sqlTransaction
import codes.tashif.paisa.platform.nowMillis
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps this device in step with the others through encrypted per-device sync
 * files in the configured backup store: it applies what every other device
 * wrote, then uploads what changed here.
 */
class SyncManager(
    internal val db: AppDatabase,
    internal val prefs: BackupPrefs,
    internal val platform: CloudPlatform,
    /** Store used instead of the configured one; when set, scheduling is left alone. */
    private val storeOverride: BackupStore? = null,
) {
    /**
     * The override wins; with no configured provider the store lookup gives null and this fails.
     */
    private fun store(): BackupStore =
        storeOverride ?: platform.storeFor(prefs.load())
            ?: throw IOException("Connect Google Drive or Nextcloud first")

    val isEnabled: Boolean
        get() = prefs.syncEnabled() && prefs.load().provider != BackupProvider.NONE

    /**
     * Turn sync on with a chosen password. With no other device's file yet, a
     * fresh salt is used. Otherwise the password must open the smallest file
     * another device wrote, and that file's salt and iterations are adopted.
     */
    suspend fun enable(password: CharArray) {
        BackupLock.mutex.withLock {
            val s = store()
            val others = s.listSync()
                .filter { SyncFileNames.parse(it.name)?.deviceId != prefs.syncDeviceId() }
                .minByOrNull { it.sizeBytes }

            val key = when {
                // No other device yet: start with a new salt.
                others == null -> BackupCrypto.deriveKey(password, BackupCrypto.newSalt())
                else -> {
                    val blob = s.downloadSync(others)
                    val hd = BackupCrypto.readHeader(blob)
                    if (!hd.encrypted) {
                        throw IOException("Found an unencrypted sync file. Turn sync off on the other device and on again.")
                    }
                    val derived = BackupCrypto.deriveKey(
                        password,
                        hd.salt!!,
                        hd.iterations,
                    )
                    try {
                        // Opening succeeds only with the right password; the payload itself is not
                        // applied.
                        BackupCrypto.open(blob, hd, derived)
                    } catch (e: BackupCrypto.WrongPasswordException) {
                        throw IOException("That isn't the sync password your other devices use")
                    }
                    derived
                }
            }
            prefs.enableSync(key)
            // Scheduling is only touched for the configured store.
            if (storeOverride == null) platform.reschedule()
        }
    }

    fun disable() {
        prefs.disableSync()
        if (storeOverride == null) platform.reschedule()
    }

    /**
     * One round trip under the backup lock: apply every other device's changes,
     * then upload this device's (only when something changed). Records the
     * outcome and returns what was transferred.
     */
    suspend fun syncNow(): SyncReport = BackupLock.mutex.withLock {
        try {
            val report = runSync()
            prefs.recordSyncSuccess(nowMillis())
            report
        } catch (e: IOException) {
            prefs.recordSyncError(e.message ?: "Sync failed")
            throw e
        } catch (e: Exception) {
            // Cancellation passes through; anything else is recorded and wrapped.
            if (e is CancellationException) throw e
            prefs.recordSyncError(e.message ?: "Sync failed")
            throw IOException(e.message ?: "Sync failed", e)
        }
    }

    private suspend fun runSync(): SyncReport {
        val key = prefs.syncKey() ?: throw IOException("Turn on sync first")
        if (!prefs.syncEnabled()) throw IOException("Turn on sync first")
        val s = store()
        val me = prefs.syncDeviceId()

        val all = s.listSync().mapNotNull { r -> SyncFileNames.parse(r.name)?.let { it to r } }

        // Other devices first, then this one.
        val problems = mutableListOf<String>()
        val applied = pull(s, key, me, all, problems)

        // Local changes are pushed even when a device was skipped; the problem is thrown
        // afterwards.
        val exported = push(s, key, me, all)

        // Listeners hear of replaced data only when at least one change was applied.
        if (applied > 0) platform.onDataReplaced()

        // Skipped devices are reported only after everything else ran.
        problems.firstOrNull()?.let { throw IOException(it) }

        // This counts every other device with a parsable file, including skipped ones.
        val devices = all.map { it.first.deviceId }.filter { it != me }.toSet().size
        return SyncReport(applied, exported, devices)
    }

    /** Apply every other device's files newer than the last one seen of it. A
     *  device that has to be skipped is noted in [problems]. */
    private suspend fun pull(
        s: BackupStore,
        key: BackupCrypto.DerivedKey,
        me: String,
        all: List<Pair<SyncFileNames.Parsed, RemoteBackup>>,
        problems: MutableList<String>,
    ): Int {
        val seen = prefs.syncCursors()
        var applied = 0
        for ((deviceId, theirs) in all.filter { it.first.deviceId != me }.groupBy { it.first.deviceId }) {
            try {
                applied += pullDevice(s, key, deviceId, theirs, seen[deviceId] ?: 0L)
            } catch (skip: SkipDevice) {
                // Only SkipDevice is caught here, so the remaining devices still pull. Any other
                // IOException ends the whole run before anything is pushed.
                problems += skip.message ?: ""
            }
        }
        return applied
    }

    private suspend fun pullDevice(
        s: BackupStore,
        key: BackupCrypto.DerivedKey,
        deviceId: String,
        theirs: List<Pair<SyncFileNames.Parsed, RemoteBackup>>,
        seen: Long,
    ): Int {
        val files = theirs.sortedBy { it.first.seq }
        var applied = 0
        var seq = seen

            // Start from the device's newest full file when it is newer than
            // what was seen and nothing was seen yet or a delta in between is
            // missing.
            val latestFull = files.lastOrNull { it.first.full }
            if (latestFull != null && latestFull.first.seq > seen) {
                val have = files.map { it.first.seq }.toSet()
                // With a cursor of 0 nothing was seen, so the full file is always taken. Otherwise
                // every seq between the cursor and the full file must be present. Example: seen 5,
                // files 6, 7, 8 and full 9 means deltas 6 to 8 apply and 9 is skipped; with 7
                // missing, 9 applies and only later deltas follow.
                val contiguous = seen != 0L &&
                    (seen + 1 until latestFull.first.seq).all { it in have }
                if (!contiguous) {
                    applied += applyFile(s, key, latestFull.second, deviceId)
                    seq = latestFull.first.seq
                }
            }
            // Deltas strictly newer than whatever we start from, oldest first.
            for ((header, remote) in files) {
                // Full files are never applied here, only deltas after the starting seq, in
                // ascending seq order.
                if (header.seq > seq && !header.full) {
                    applied += applyFile(s, key, remote, deviceId)
                }
            }
        return applied
    }

    /**
     * Download one file, open it with [key] and apply it in one transaction,
     * then advance the device's cursor. A wrong password or a file from a newer
     * version skips the device.
     */
    private suspend fun applyFile(
        s: BackupStore,
        key: BackupCrypto.DerivedKey,
        remote: RemoteBackup,
        deviceId: String,
    ): Int {
        val blob = s.downloadSync(remote)
        val hd = BackupCrypto.readHeader(blob)
        // An unencrypted file, or one whose header doesn't match the key, skips the device without
        // trying to decrypt.
        if (!hd.encrypted || !key.matches(hd)) throw SkipDevice(WRONG_PASSWORD)
        val payload = try {
            BackupCrypto.open(blob, hd, key)
        } catch (e: BackupCrypto.WrongPasswordException) {
            throw SkipDevice(WRONG_PASSWORD)
        }
        // Not cancellable, so the applied data and the cursor stay together.
        return withContext(NonCancellable) {
            val result = try {
                sqlTransaction(db) { applyPayload(it, payload) }
            } catch (e: SyncEngine.NewerVersionException) {
                throw SkipDevice(e.message ?: "")
            }
            // Advance by the seq in the file's name, falling back to the header's.
            val seq = SyncFileNames.parse(remote.name)?.seq ?: result.header.seq
            prefs.setSyncCursor(deviceId, seq)
            prefs.setSyncPeer(deviceId, result.header.deviceName, result.header.createdAt)
            result.applied
        }
    }

    /** Write this device's changes as one file; compact when deltas pile up. */
    private suspend fun push(
        s: BackupStore,
        key: BackupCrypto.DerivedKey,
        me: String,
        all: List<Pair<SyncFileNames.Parsed, RemoteBackup>>,
    ): Int {
        val needFull = prefs.syncNeedsFull()
        // A pending full file forces an upload even with no local changes.
        val dirty = needFull || (sqlRead(db) { q -> hasPendingPushChanges(q) })
        if (!dirty) return 0

        val (seq, exported) = upload(s, key, me, needFull)
        var newest = seq
        // Many small deltas since the last full: fold them into a full file.
        if (!needFull && prefs.syncDeltasSinceFull() >= COMPACT_AFTER) {
            newest = upload(s, key, me, fullFile = true).first
        }

        // Right after a full file, this device's older files are no longer
        // needed. Deleting them is best effort.
        if (prefs.syncDeltasSinceFull() == 0) {
            // The list predates this run's uploads, so only this device's older files qualify.
            for ((_, remote) in all.filter { it.first.deviceId == me && it.first.seq < newest }) {
                try {
                    s.deleteSync(remote)
                } catch (e: IOException) {
                }
            }
        }
        return exported
    }

    /** Export this device's changes (all of them for a full file) as the next
     *  seq, seal them and upload. Returns the seq and the number of changes. */
    private suspend fun upload(
        s: BackupStore,
        key: BackupCrypto.DerivedKey,
        me: String,
        fullFile: Boolean,
    ): Pair<Long, Int> {
        val seq = 1 + prefs.syncSeq()
        val exported = sqlTransaction(db) { exportFor(it, me, seq, fullFile) }
        val blob = BackupCrypto.seal(exported.payload, key)
        // Not cancellable: the uploaded file and the local state must agree.
        withContext(NonCancellable) { uploadAndRecord(s, me, seq, fullFile, blob, exported) }
        return seq to exported.changes
    }

    /** A device's file that can't be applied (wrong password or a newer
     *  version); it only surfaces as a problem of the sync run. */
    private class SkipDevice(message: String) : IOException(message)

    companion object {
        private const val WRONG_PASSWORD =
            "A device syncs with a different password. Use the same one everywhere."

        /** Fold the history into one full file once this many deltas follow
         *  the last one. */
        private const val COMPACT_AFTER = 40
    }
}
