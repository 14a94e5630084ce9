/*
 * Turns transaction filters into inclusive pairs of yyyy-MM-dd strings, with preset ranges counted
 * back from today's calendar. It also builds short day-and-month labels for custom ranges.
 */
package codes.tashif.paisa.ui.home

import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import java.util.Calendar

private const val DAY = "yyyy-MM-dd"

private fun PaisaCalendar.day(): String = formatDate(timeInMillis, DAY)

/**
 * A preset wins over explicit dates, and dateFrom without dateTo becomes a one-day range.
 */
fun TxFilters.dateBounds(): Pair<String, String>? = datePreset?.bounds()
    ?: dateFrom?.let { it to (dateTo ?: it) }

fun DatePreset.bounds(): Pair<String, String> {
    val today = PaisaCalendar.getInstance()
    val todayStr = today.day()
    val c = today.clone()
    when (this) {
        DatePreset.TODAY -> Unit
        // Minus six, so today and six earlier days make seven.
        DatePreset.LAST_7_DAYS -> c.add(Calendar.DAY_OF_MONTH, -6)
        DatePreset.THIS_MONTH -> c.set(Calendar.DAY_OF_MONTH, 1)
        DatePreset.LAST_MONTH -> {
            // Day 1 is set first; on 15 Mar this yields 1 Feb to 28 or 29 Feb.
            c.set(Calendar.DAY_OF_MONTH, 1)
            c.add(Calendar.MONTH, -1)
            val end = c.clone(); end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH))
            return c.day() to end.day()
        }
        // Day of month is kept but clamped, so 31 May becomes February's last day.
        DatePreset.LAST_3_MONTHS -> c.add(Calendar.MONTH, -3)
        DatePreset.THIS_YEAR -> { c.set(Calendar.MONTH, 0); c.set(Calendar.DAY_OF_MONTH, 1) }
    }
    return c.day() to todayStr
}

private fun customRangeLabelShort(d: String): String {
    val parts = d.split("-"); if (parts.size != 3) return d
    val months = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    val m = parts[1].toIntOrNull()?.let { months.getOrNull(it - 1) } ?: return d
    // For example, 2024-03-05 gives 5 Mar; unparsable input is returned unchanged.
    return "${parts[2].trimStart('0')} $m"
}

fun customRangeLabel(from: String, to: String?): String =
    if (to != null && to != from) "${customRangeLabelShort(from)} – ${customRangeLabelShort(to)}"
    else customRangeLabelShort(from)
