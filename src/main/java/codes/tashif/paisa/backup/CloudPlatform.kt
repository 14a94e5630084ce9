package codes.tashif.paisa.backup

/** Platform hookups backup cannot do for itself. */
interface CloudPlatform {
    /**
     * The app version and device name are supplied by the host platform.
     */
    val appVersion: String
    val deviceName: String

    /** The backup store for the provider in [config]. */
    fun storeFor(config: BackupConfig): BackupStore?

    /** Called after local data has been replaced. */
    suspend fun onDataReplaced()

    /** Schedules the periodic backup work again. */
    fun reschedule()
}
