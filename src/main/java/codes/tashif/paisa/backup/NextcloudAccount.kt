package codes.tashif.paisa.backup

/** A Nextcloud login: server, login name, user id and app password. */
data class NextcloudAccount(
    val serverUrl: String,
    val loginName: String,
    val userId: String,
    val appPassword: String,
)
