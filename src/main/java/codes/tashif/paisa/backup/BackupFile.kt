package codes.tashif.paisa.backup

import android.net.Uri

/** A file the user picked for a backup, addressed by its content [uri]. */
class BackupFile(val uri: Uri)
