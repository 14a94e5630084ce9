package codes.tashif.paisa.sync

import codes.tashif.paisa.data.sql.Sql

/** True when [SyncEngine] reports changes waiting to be pushed. */
internal suspend fun hasPendingPushChanges(sql: Sql): Boolean =
    SyncEngine.hasPendingChanges(sql)
