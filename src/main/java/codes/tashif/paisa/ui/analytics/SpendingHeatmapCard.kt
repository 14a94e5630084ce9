/*
 * Draws one month of spending as a calendar grid of day cells inside a ChartCard with a help note.
 * It finds the weekday of the month's first day to offset the grid. It then sums expenses per
 * bucket of the period, in bucket order, to give each cell its value.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.ui.components.charts.CalendarHeatmap

/** The calendar heat map — each cell is a day, shaded by how much was spent that day. */
@Composable
fun SpendingHeatmapCard(
    period: Period,
    expenses: List<TransactionWithDetails>,
    money: (Double) -> String
) {
    ChartCard(
        title = "Spending heatmap",
        subtitle = "Tap a day for details",
        help = "Spending heatmap" to
            "Each square is a day of the month. The darker it is, the more you spent that day. Empty squares had no spending."
    ) {
        // The set call below acts on this clone() result rather than on period.cal directly.
        val cal = period.cal.clone()
        // Moving to day 1 makes the DAY_OF_WEEK read below give the weekday the month starts on.
        cal.set(PaisaCalendar.DAY_OF_MONTH, 1)
        // Turns the 1-based weekday into a count of leading blank cells; a reading of 4 gives 3
        // empty cells before day 1.
        val firstDow = cal.get(PaisaCalendar.DAY_OF_WEEK) - 1   // 0 = Sunday
        // Each expense is tested against every bucket, and a bucket with no matching expense sums
        // to 0.0, so the list keeps one value per bucket.
        val daily = period.buckets.map { b -> expenses.filter { b.contains(it.transactionDate) }.sumOf { it.amount } }
        CalendarHeatmap(
            values = daily,
            firstDayOffset = firstDow,
            color = MaterialTheme.colorScheme.primary,
            formatValue = money,
            dayLabel = remember(period) { { day: Int -> "$day ${period.short}" } }
        )
    }
}
