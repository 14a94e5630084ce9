/*
 * Maps a key-value settings store onto the backup configuration and the sync relay's bookkeeping.
 * load gathers the stored values into one BackupConfig snapshot, while each setter writes one
 * group of keys in a single edit chain. The device id, sync key, upload sequence, progress reset
 * and peer cursors are written with commit so they land synchronously; the other writes use apply.
 * Cursors and peers are kept as JSON text and read back leniently, so an unparsable value reads as
 * an empty map. Sync only counts as enabled when its flag is on and both a sync key and a sync
 * salt are stored.
 */
package codes.tashif.paisa.backup

import codes.tashif.paisa.platform.SettingsStore
import codes.tashif.paisa.platform.randomHexId
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Everything the backup engine persists: the connected provider, the backup encryption key, the
 * schedule, the last-backup bookkeeping and the sync relay state, kept in a platform-supplied store.
 */
class BackupPrefs(val store: SettingsStore) {
    /**
     * The two store names are used by androidBackupPrefs: the first names the encrypted store, the
     * fallback names the plain one.
     */
    companion object {
        const val PREFS_NAME = "paisa_backup"
        const val PREFS_NAME_FALLBACK = "paisa_backup_plain"

        /**
         * These key strings are the persisted format, so renaming one leaves the value already
         * stored under the old name unread.
         */
        private const val K_PROVIDER = "provider"
        private const val K_GOOGLE_EMAIL = "google_email"
        private const val K_NC_SERVER = "nc_server"
        private const val K_NC_LOGIN = "nc_login"
        private const val K_NC_USER = "nc_user"
        private const val K_NC_PASSWORD = "nc_app_password"
        private const val K_FREQUENCY = "frequency"
        private const val K_CELLULAR = "allow_cellular"
        private const val K_KEY = "enc_key"
        private const val K_SALT = "enc_salt"
        private const val K_ITERATIONS = "enc_iterations"
        private const val K_LAST_AT = "last_backup_at"
        private const val K_LAST_SIZE = "last_backup_size"
        private const val K_LAST_ERROR = "last_error"
        private const val K_SYNC_ENABLED = "sync_enabled"
        private const val K_SYNC_KEY = "sync_key"
        private const val K_SYNC_SALT = "sync_salt"
        private const val K_SYNC_ITERATIONS = "sync_iterations"
        private const val K_SYNC_DEVICE = "sync_device_id"
        private const val K_SYNC_SEQ = "sync_seq" // last sequence this device uploaded
        private const val K_SYNC_NEEDS_FULL = "sync_needs_full" // next upload must be a full snapshot
        private const val K_SYNC_DELTAS = "sync_deltas_since_full"
        private const val K_SYNC_CURSORS = "sync_cursors" // JSON {deviceId: lastSeqReadFromIt}
        private const val K_SYNC_PEERS = "sync_peers" // JSON {deviceId: {"name":…, "at":…}}
        private const val K_SYNC_LAST_AT = "sync_last_at"
        private const val K_SYNC_ERROR = "sync_error"
    }

    fun load(): BackupConfig {
        // A Nextcloud account exists only when a server URL is stored; each other field then falls
        // back to an empty string, whether the key is missing or the store returns null.
        val nextcloud = store.getString(K_NC_SERVER, null)?.let {
            NextcloudAccount(
                serverUrl = it,
                loginName = store.getString(K_NC_LOGIN, "") ?: "",
                userId = store.getString(K_NC_USER, "") ?: "",
                appPassword = store.getString(K_NC_PASSWORD, "") ?: "",
            )
        }
        // encrypted depends only on whether a backup key string is stored, and peers lists just
        // the peer names, sorted, with device ids and timestamps dropped.
        return BackupConfig(
            provider = BackupProvider.fromId(store.getString(K_PROVIDER, null)),
            frequency = BackupFrequency.fromId(store.getString(K_FREQUENCY, null)),
            allowCellular = store.getBoolean(K_CELLULAR, false),
            encrypted = store.getString(K_KEY, null) != null,
            googleEmail = store.getString(K_GOOGLE_EMAIL, null),
            nextcloud = nextcloud,
            lastBackupAt = store.getLong(K_LAST_AT, 0L),
            lastBackupSize = store.getLong(K_LAST_SIZE, 0L),
            lastError = store.getString(K_LAST_ERROR, null),
            sync = SyncStatus(
                enabled = syncEnabled(),
                lastSyncAt = store.getLong(K_SYNC_LAST_AT, 0L),
                error = store.getString(K_SYNC_ERROR, null),
                peers = syncPeers().values.map { it.first }.sorted(),
            ),
        )
    }

    /**
     * Only the provider switches to Google Drive; stored Nextcloud keys are left alone, so load
     * still returns that account. A null email removes any stored email.
     */
    fun setGoogle(email: String?) {
        store.edit()
            .putString(K_PROVIDER, BackupProvider.GOOGLE_DRIVE.id)
            .apply { if (email != null) putString(K_GOOGLE_EMAIL, email) else remove(K_GOOGLE_EMAIL) }
            .remove(K_LAST_ERROR)
            .apply()
    }

    /**
     * All four account fields are overwritten together, and a stored Google email stays in place.
     */
    fun setNextcloud(account: NextcloudAccount) {
        store.edit()
            .putString(K_PROVIDER, BackupProvider.NEXTCLOUD.id)
            .putString(K_NC_SERVER, account.serverUrl)
            .putString(K_NC_LOGIN, account.loginName)
            .putString(K_NC_USER, account.userId)
            .putString(K_NC_PASSWORD, account.appPassword)
            .remove(K_LAST_ERROR)
            .apply()
    }

    /** Drops the credentials of every provider and turns sync off with it. */
    fun disconnect() {
        // Sync keys are cleared first in their own committed edit. The backup encryption key,
        // schedule, cellular setting and last-backup figures survive the disconnect.
        disableSync()
        store.edit()
            .putString(K_PROVIDER, BackupProvider.NONE.id)
            .remove(K_GOOGLE_EMAIL)
            .remove(K_NC_SERVER)
            .remove(K_NC_LOGIN)
            .remove(K_NC_USER)
            .remove(K_NC_PASSWORD)
            .remove(K_LAST_ERROR)
            .apply()
    }

    fun setFrequency(frequency: BackupFrequency) {
        store.edit().putString(K_FREQUENCY, frequency.id).apply()
    }

    fun setAllowCellular(allow: Boolean) {
        store.edit().putBoolean(K_CELLULAR, allow).apply()
    }

    /** The backup encryption key, if one has been set. */
    fun encryptionKey(): BackupCrypto.DerivedKey? {
        // If either the key or the salt is missing, the key counts as unset; a missing iteration
        // count defaults to 210,000.
        val key = store.getString(K_KEY, null) ?: return null
        val salt = store.getString(K_SALT, null) ?: return null
        return BackupCrypto.DerivedKey(
            key = Base64.Default.decode(key),
            salt = Base64.Default.decode(salt),
            iterations = store.getInt(K_ITERATIONS, 210_000),
        )
    }

    /**
     * Null removes key, salt and iteration count together, after which load reports encrypted as
     * false.
     */
    fun setEncryptionKey(key: BackupCrypto.DerivedKey?) {
        store.edit().apply {
            if (key == null) {
                remove(K_KEY).remove(K_SALT).remove(K_ITERATIONS)
            } else {
                putString(K_KEY, Base64.Default.encode(key.key))
                putString(K_SALT, Base64.Default.encode(key.salt))
                putInt(K_ITERATIONS, key.iterations)
            }
        }.apply()
    }

    fun recordSuccess(at: Long, size: Long) {
        store.edit()
            .putLong(K_LAST_AT, at)
            .putLong(K_LAST_SIZE, size)
            .remove(K_LAST_ERROR)
            .apply()
    }

    fun recordError(message: String) {
        store.edit().putString(K_LAST_ERROR, message).apply()
    }

    // --- E2E relay ---

    fun syncEnabled(): Boolean = store.getBoolean(K_SYNC_ENABLED, false) && syncKey() != null

    fun syncDeviceId(): String {
        val existing = store.getString(K_SYNC_DEVICE, null)
        if (existing != null) return existing
        // 16 hex chars, generated once and then reused.
        val fresh = randomHexId().take(16)
        // Committed, not applied, so the id is written synchronously.
        store.edit().putString(K_SYNC_DEVICE, fresh).commit()
        return fresh
    }

    fun syncKey(): BackupCrypto.DerivedKey? {
        val key = store.getString(K_SYNC_KEY, null) ?: return null
        val salt = store.getString(K_SYNC_SALT, null) ?: return null
        return BackupCrypto.DerivedKey(
            key = Base64.Default.decode(key),
            salt = Base64.Default.decode(salt),
            iterations = store.getInt(K_SYNC_ITERATIONS, 210_000),
        )
    }

    /**
     * The sync key is stored separately from the backup encryption key. The upload sequence and
     * delta count keep their old values.
     */
    fun enableSync(key: BackupCrypto.DerivedKey) {
        store.edit()
            .putString(K_SYNC_KEY, Base64.Default.encode(key.key))
            .putString(K_SYNC_SALT, Base64.Default.encode(key.salt))
            .putInt(K_SYNC_ITERATIONS, key.iterations)
            .putBoolean(K_SYNC_ENABLED, true)
            // The next upload is a full snapshot, and every peer is read again from the start.
            .putBoolean(K_SYNC_NEEDS_FULL, true)
            .remove(K_SYNC_CURSORS)
            .remove(K_SYNC_ERROR)
            .commit()
    }

    /** This device's id is kept. */
    fun disableSync() {
        // The upload sequence, needs-full flag and delta count stay stored, and enableSync sets
        // needs-full again later.
        store.edit()
            .putBoolean(K_SYNC_ENABLED, false)
            .remove(K_SYNC_KEY)
            .remove(K_SYNC_SALT)
            .remove(K_SYNC_ITERATIONS)
            .remove(K_SYNC_CURSORS)
            .remove(K_SYNC_PEERS)
            .remove(K_SYNC_ERROR)
            .commit()
    }

    fun syncSeq(): Long = store.getLong(K_SYNC_SEQ, 0L)
    /**
     * Defaults to true, so a device that has never uploaded starts with a full snapshot.
     */
    fun syncNeedsFull(): Boolean = store.getBoolean(K_SYNC_NEEDS_FULL, true)
    fun syncDeltasSinceFull(): Int = store.getInt(K_SYNC_DELTAS, 0)

    /** Committed, not applied, so the new sequence is written synchronously. */
    fun recordUpload(seq: Long, full: Boolean) {
        // A full upload resets the delta count to 0 and each delta adds one to the stored value.
        // For example, a full upload followed by two deltas leaves 2.
        store.edit()
            .putLong(K_SYNC_SEQ, seq)
            .putBoolean(K_SYNC_NEEDS_FULL, false)
            .putInt(K_SYNC_DELTAS, if (full) 0 else syncDeltasSinceFull() + 1)
            .commit()
    }

    /**
     * Unlike disableSync, this keeps the key and the peer list and only forgets how far each peer
     * was read.
     */
    fun resetSyncProgress() {
        store.edit().remove(K_SYNC_CURSORS).putBoolean(K_SYNC_NEEDS_FULL, true).commit()
    }

    fun syncCursors(): Map<String, Long> {
        val json = store.getString(K_SYNC_CURSORS, null) ?: return emptyMap()
        return try {
            // Any parse failure, such as a non-object or a non-integer value, returns an empty map
            // instead of throwing.
            Json.parseToJsonElement(json).jsonObject.mapValues { it.value.jsonPrimitive.long }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun setSyncCursor(deviceId: String, seq: Long) {
        // The whole map is read, changed and rewritten: a repeated deviceId replaces its old
        // cursor, and an unparsable stored value is dropped, leaving only this entry.
        val updated = syncCursors() + (deviceId to seq)
        val json = buildJsonObject { updated.forEach { (k, v) -> put(k, v) } }
        store.edit().putString(K_SYNC_CURSORS, json.toString()).commit()
    }

    fun syncPeers(): Map<String, Pair<String, Long>> {
        val json = store.getString(K_SYNC_PEERS, null) ?: return emptyMap()
        return try {
            // A peer without a name or an "at" value reads as an empty name or 0. A value that is
            // not an object fails the whole parse and empties the map.
            Json.parseToJsonElement(json).jsonObject.mapValues {
                val o = it.value.jsonObject
                (o["name"]?.jsonPrimitive?.content ?: "") to
                    (o["at"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun setSyncPeer(deviceId: String, name: String, at: Long) {
        // A missing or unparsable stored value starts from an empty object, so any earlier peers
        // are dropped on this write.
        val current = try {
            Json.parseToJsonElement(store.getString(K_SYNC_PEERS, null) ?: "{}").jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        val updated = JsonObject(
            current + (deviceId to buildJsonObject { put("name", name); put("at", at) }),
        )
        // Unlike the cursor write, this uses apply, so the peer entry is written asynchronously.
        store.edit().putString(K_SYNC_PEERS, updated.toString()).apply()
    }

    /**
     * The sync time and sync error are kept apart from the last-backup time and last-backup error.
     */
    fun recordSyncSuccess(at: Long) {
        store.edit().putLong(K_SYNC_LAST_AT, at).remove(K_SYNC_ERROR).apply()
    }

    fun recordSyncError(message: String) {
        store.edit().putString(K_SYNC_ERROR, message).apply()
    }
}
