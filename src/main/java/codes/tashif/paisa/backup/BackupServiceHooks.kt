package codes.tashif.paisa.backup

interface BackupServiceHooks {
    /**
     * The only member with no default, so every platform must supply a token for revocation.
     */
    suspend fun googleTokenForRevoke(): String?
    fun rememberGoogleToken(token: String) {}
    fun forgetGoogle() {}

    suspend fun readFile(file: BackupFile): ByteArray
    suspend fun writeFile(file: BackupFile, bytes: ByteArray)

    /**
     * Nextcloud traffic goes direct unless a platform overrides this.
     */
    fun nextcloudTransport(): NextcloudTransport = NextcloudTransport.Direct
    fun setNextcloudProxy(url: String?) {}
    fun nextcloudProxy(): String? = null

    /** True when Nextcloud traffic has to go through a proxy on this platform. */
    val nextcloudNeedsProxy: Boolean get() = false
}
