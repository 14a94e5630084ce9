package codes.tashif.paisa.ui.backup

/** The platform actions the backup screen needs but cannot express itself. */
class BackupLaunchers(
    val connectGoogle: () -> Unit,
    val saveToFile: () -> Unit,
    val restoreFromFile: () -> Unit,
    val openUrl: (String) -> Unit,
)
