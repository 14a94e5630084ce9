/*
 * Backup providers with stored ids; fromId maps a null or unknown id to NONE.
 */
package codes.tashif.paisa.backup

enum class BackupProvider(val id: String, val label: String) {
    NONE("none", "Not set up"),
    GOOGLE_DRIVE("gdrive", "Google Drive"),
    NEXTCLOUD("nextcloud", "Nextcloud");

    companion object {
        fun fromId(id: String?): BackupProvider = entries.firstOrNull { it.id == id } ?: NONE
    }
}
