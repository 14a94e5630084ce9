package codes.tashif.paisa.ui.format

import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.parseDate

/**
 * Human label for an ISO `yyyy-MM-dd` day key: "Today", "Yesterday", or e.g.
 * "Tue, 7 Jul 2026". Unparseable keys are returned unchanged.
 */
fun dayLabel(isoDay: String): String {
    val day = parseDate(isoDay, "yyyy-MM-dd") ?: return isoDay
    val now = nowMillis()
    val today = formatDate(now, "yyyy-MM-dd")
    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day back from now.
    val yesterday = formatDate(now - 24L * 60 * 60 * 1000, "yyyy-MM-dd")
    // Matching uses the raw key string against the formatted keys, not the parsed value.
    return when (isoDay) {
        today -> "Today"
        yesterday -> "Yesterday"
        else -> formatDate(day, "EEE, d MMM yyyy")
    }
}
