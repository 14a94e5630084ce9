package codes.tashif.paisa.backup

import java.io.IOException

/** The provider rejected our credential. */
class BackupAuthException(message: String) : IOException(message)
