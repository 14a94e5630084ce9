package codes.tashif.paisa.backup

/** A cloud folder that stores backup files, addressed by file name. */
interface BackupStore {
    suspend fun list(): List<RemoteBackup>
    suspend fun download(backup: RemoteBackup): ByteArray
    /**
     * Returns the entry describing the file as stored.
     */
    suspend fun upload(name: String, bytes: ByteArray): RemoteBackup
    suspend fun delete(backup: RemoteBackup)

    // The sync relay's files, kept apart from the backups.
    suspend fun listSync(): List<RemoteBackup>
    /**
     * These work only on relay files and never appear in list().
     */
    suspend fun downloadSync(file: RemoteBackup): ByteArray
    suspend fun uploadSync(name: String, bytes: ByteArray): RemoteBackup
    suspend fun deleteSync(file: RemoteBackup)
}
