package codes.tashif.paisa.sync

import codes.tashif.paisa.data.sql.Sql

/** Applies a received sync file's payload through [SyncEngine.apply]. */
internal suspend fun applyPayload(sql: Sql, payload: ByteArray): SyncEngine.ApplyResult =
    SyncEngine.apply(sql, payload)
