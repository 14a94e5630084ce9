/*
 * Enumerates backup frequencies, each pairing a stored id and a display label with its interval in
 * days.
 */
package codes.tashif.paisa.backup

enum class BackupFrequency(val id: String, val label: String, val days: Long) {
    /**
     * MANUAL is the only entry whose interval is zero days.
     */
    MANUAL("manual", "Only when I tap \"Back up\"", 0),
    DAILY("daily", "Daily", 1),
    WEEKLY("weekly", "Weekly", 7),
    MONTHLY("monthly", "Monthly", 30),
    ;

    companion object {
        /** Unknown or missing ids fall back to [MANUAL]. */
        fun fromId(id: String?): BackupFrequency =
            entries.firstOrNull { it.id == id } ?: MANUAL
    }
}
