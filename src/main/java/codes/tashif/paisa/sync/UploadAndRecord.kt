/*
 * Publishes one sealed sync file, then updates local state to match it.
 */
package codes.tashif.paisa.sync

import codes.tashif.paisa.backup.BackupStore
import codes.tashif.paisa.data.sql.sqlTransaction

/**
 * Uploads the sealed file, clears the outbox it covered in its own
 * transaction, then records the upload.
 */
internal suspend fun SyncManager.uploadAndRecord(
    store: BackupStore,
    me: String,
    seq: Long,
    full: Boolean,
    sealed: ByteArray,
    export: SyncEngine.Export,
) {
    val name = SyncFileNames.name(me, seq, full)
    store.uploadSync(name, sealed)
    // This runs only after uploadSync returns, so if the upload throws, the outbox entries stay
    // queued.
    db.sqlTransaction { SyncEngine.clearOutbox(it, export.outbox) }
    // Because this comes last, an upload is recorded only after its outbox has been cleared.
    prefs.recordUpload(seq, full)
}
