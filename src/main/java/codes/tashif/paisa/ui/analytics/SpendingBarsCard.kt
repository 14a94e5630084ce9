package codes.tashif.paisa.ui.analytics

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.charts.BarChart
import codes.tashif.paisa.ui.components.charts.ChartEntry

/** Bar chart of spending per bucket of the period; tap a bar to read its total. */
@Composable
fun SpendingBarsCard(
    period: Period,
    expenses: List<TransactionWithDetails>,
    money: (Double) -> String
) {
    // Each bar totals the expenses whose date falls in that bucket, in bucket order; an empty
    // bucket gives 0.0.
    val entries = period.buckets.map { b ->
        val t = expenses.filter { b.contains(it.transactionDate) }.sumOf { it.amount }
        ChartEntry(b.label, t, Color.Unspecified)
    }
    // Calendar field numbers: 2 = MONTH, 5 = DATE, 11 = HOUR_OF_DAY
    val unit = when (period.bucketField) {
        2 -> "month"
        5 -> "day"
        11 -> "hour"
        else -> "year"
    }

    // Any bucketField other than month, day or hour becomes "year", so the title and empty text
    // say "year" too.
    val title = when (unit) {
        "day" -> "Daily spending"
        "month" -> "Monthly spending"
        "hour" -> "Hourly spending"
        else -> "Yearly spending"
    }

    ChartCard(
        title = title,
        subtitle = "Tap a bar for the total"
    ) {
        // tooltipLabel matches the tapped entry by reference, so bars with the same label and total
        // still map to their own bucket.
        BarChart(
            entries = entries,
            barColor = MaterialTheme.colorScheme.primary,
            // Show a label every Nth bar on crowded charts.
            highlightEvery = when {
                entries.size > 8 && entries.size <= 14 -> 2
                entries.size > 14 && unit == "month" -> 3
                // For example, 31 daily bars label every 31 / 6 = 5th bar, and 24 hourly bars
                // every 4th.
                entries.size > 8 -> (entries.size / 6).coerceAtLeast(1)
                else -> 1
            },
            formatValue = money,
            tooltipLabel = remember(period, entries) {
                { e: ChartEntry -> period.buckets.getOrNull(entries.indexOfFirst { it === e })?.tip ?: e.label }
            },
            supportingLabel = remember(unit) {
                { e: ChartEntry ->
                    if (e.value <= 0.0) "No spending" else "Spent that $unit"
                }
            }
        )
    }
}
