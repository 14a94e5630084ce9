/*
 * Sums expense amounts by weekday and shows them as a seven-bar chart, with the heaviest day named
 * in the subtitle. Each transaction date is parsed to milliseconds and set on one reused calendar.
 * Its weekday slot then gets the amount added to a seven-slot array, which drives both the bars
 * and the peak.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.ui.components.charts.BarChart
import codes.tashif.paisa.ui.components.charts.ChartEntry
import java.util.Calendar

@Composable
fun DayOfWeekCard(
    period: Period,
    expenses: List<TransactionWithDetails>,
    money: (Double) -> String
) {
    val dayAbbr = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    val dayFull = listOf("Sundays", "Mondays", "Tuesdays", "Wednesdays", "Thursdays", "Fridays", "Saturdays")
    // Slot i lines up with dayAbbr[i] and dayFull[i], so the three lists must keep the same
    // Sunday-first order.
    val by = DoubleArray(7)

    val cal = PaisaCalendar.getInstance()
    expenses.forEach { t ->
        val ms = parseDate(t.transactionDate.take(10), "yyyy-MM-dd")
        // A date that fails to parse is skipped, so its amount reaches no slot and no bar.
        if (ms != null) {
            cal.timeInMillis = ms
            // java.util.Calendar.DAY_OF_WEEK: Sunday=1..Saturday=7
            val dow = cal.get(Calendar.DAY_OF_WEEK) - 1  // Sun=0, Mon=1, ..., Sat=6
            by[dow] += t.amount
        }
    }

    // maxByOrNull keeps the first of equal maxima, so ties go to the earlier weekday. With no
    // spending every slot is 0, and the subtitle names Sundays.
    val peakIndex = by.indices.maxByOrNull { by[it] } ?: 0
    ChartCard(
        title = "By day of the week",
        subtitle = "You spend the most on ${dayFull[peakIndex]}"
    ) {
        // The tooltip lambda is keyed on period so its period text stays current. It maps the bar
        // label back to the full day name through its position in dayAbbr.
        BarChart(
            entries = by.mapIndexed { i, v ->
                ChartEntry(dayAbbr[i], v, Color.Unspecified)
            },
            barColor = MaterialTheme.colorScheme.tertiary,
            highlightEvery = 1,
            formatValue = money,
            tooltipLabel = remember(period) {
                { pt: ChartEntry ->
                    val idx = dayAbbr.indexOf(pt.label)
                    "${dayFull[idx]} in ${period.short}"
                }
            },
            supportingLabel = remember {
                { pt: ChartEntry ->
                    if (pt.value > 0) "Total spent" else "No spending"
                }
            }
        )
    }
}
