package codes.tashif.paisa.sync

import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.platform.nowMillis

/** The outbox export for [me]. */
internal suspend fun SyncManager.exportFor(sql: Sql, me: String, seq: Long, full: Boolean) =
    SyncEngine.export(sql, SyncEngine.Header(me, platform.deviceName, seq, full, nowMillis()))
