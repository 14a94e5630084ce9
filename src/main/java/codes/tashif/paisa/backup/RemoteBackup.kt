package codes.tashif.paisa.backup

/** A backup file on a remote store. */
data class RemoteBackup(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
