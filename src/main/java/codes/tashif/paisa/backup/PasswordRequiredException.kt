package codes.tashif.paisa.backup

import java.io.IOException

/** Thrown for an encrypted backup when no password was given. */
class PasswordRequiredException :
    IOException("This backup is encrypted. Enter its password.")
