package codes.tashif.paisa.backup

/** Current backup settings and the outcome of the last run. */
data class BackupConfig(
    val provider: BackupProvider,
    val frequency: BackupFrequency,
    val allowCellular: Boolean,
    val encrypted: Boolean,
    val googleEmail: String?,
    val nextcloud: NextcloudAccount?,
    val lastBackupAt: Long,
    val lastBackupSize: Long,
    val lastError: String?,
    val sync: SyncStatus,
)
