/*
 * Builds sync file names and reads them back, so that a name made by name can be recovered by
 * parse. parse matches the whole name against a regex and returns the device id, sequence and
 * full/delta flag, and isSyncFile only checks for a match.
 */
package codes.tashif.paisa.sync

/**
 * Sync file names: `paisa-sync-<deviceId>-<seq:8>-<f|d>.chg`. `seq` is
 * zero-padded to 8 digits.
 */
object SyncFileNames {
    const val PREFIX = "paisa-sync-"
    private const val EXTENSION = ".chg"

    data class Parsed(val deviceId: String, val seq: Long, val full: Boolean)

    /**
     * The name only parses back if deviceId is 8-32 lowercase hex characters; seq 42 becomes
     * 00000042, while longer numbers keep all their digits.
     */
    fun name(deviceId: String, seq: Long, full: Boolean): String =
        "$PREFIX${deviceId}-${seq.toString().padStart(8, '0')}-${if (full) "f" else "d"}$EXTENSION"

    /** Returns null for anything that isn't a sync file. */
    fun parse(name: String): Parsed? {
        val m = PATTERN.matchEntire(name) ?: return null
        // At most 12 digits always fits in a Long, so toLong cannot throw here.
        return Parsed(m.groupValues[1], m.groupValues[2].toLong(), m.groupValues[3] == "f")
    }

    fun isSyncFile(name: String): Boolean = parse(name) != null

    // Hex device id, 1-12 digit sequence, 'f' (full) or 'd' (delta).
    private val PATTERN =
        Regex("^$PREFIX([0-9a-f]{8,32})-(\\d{1,12})-([df])\\.chg$")
}
