package codes.tashif.paisa.backup

import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.parseDate

/**
 * Naming for backup files. The date is the moment written, basic ISO-8601
 * in UTC, so lexical order is chronological order.
 */
internal object BackupNames {
    const val PREFIX = "paisa-backup-"

    const val EXTENSION = ".paisa"

    /** Content type of a `.paisa` file. */
    const val MIME = "application/octet-stream"

    /**
     * Every field is fixed-width, which is what makes name order match time order.
     */
    private const val PATTERN = "yyyyMMdd'T'HHmmss'Z'"

    fun forTime(millis: Long): String =
        PREFIX + formatDate(millis, PATTERN, true, true) + EXTENSION

    /**
     * This matches on prefix and suffix only, so timeOf may still return null for a name it
     * accepts.
     */
    fun isBackup(name: String): Boolean = name.startsWith(PREFIX) && name.endsWith(EXTENSION)

    /** The moment a backup name says it was written, or null for a name we did not make. */
    fun timeOf(name: String): Long? = parseDate(
        name.removePrefix(PREFIX).removeSuffix(EXTENSION), PATTERN, true, true,
    )
}
