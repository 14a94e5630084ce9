package codes.tashif.paisa.backup

/** Supplies a Drive access token. */
fun interface DriveTokens {
    /**
     * May do network work per call; GoogleDriveAuth.store fetches fresh each time.
     */
    suspend fun token(): String
}
