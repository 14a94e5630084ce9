package codes.tashif.paisa.backup

/** Outcome of a restore: transactions restored and when the backup was made. */
data class RestoreResult(val transactions: Int, val backupCreatedAt: Long)
