/*
 * Immutable snapshot of sync state: enabled flag, last sync time, nullable error and peers.
 */
package codes.tashif.paisa.backup

data class SyncStatus(
    val enabled: Boolean,
    val lastSyncAt: Long,
    val error: String?,
    val peers: List<String>,
)
