/*
 * Draws a card that plots cumulative spending through the current period as one line, with the
 * previous period's cumulative spending as a second line, followed by a two-entry legend. A shared
 * lambda walks the buckets in order and adds each bucket's transaction amounts to a running sum.
 * The current series stops after the elapsed buckets, while the previous series covers all of its
 * buckets. Both series are then padded with nulls to the longer bucket count, so the chart always
 * gets equal-length inputs.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.charts.LineChart
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.max

/** The cumulative spend line — your running total through the period, with last period's behind it. */
@Composable
fun RunningTotalCard(
    periodKind: AnalyticsPeriod,
    period: Period,
    expenses: List<TransactionWithDetails>,
    prevExpenses: List<TransactionWithDetails>,
    money: (Double) -> String,
) {
    /** Running totals across buckets; buckets from [uptoIdx] on stay null so the line stops. */
    val runningTotals = { txs: List<TransactionWithDetails>, buckets: List<Bucket>, uptoIdx: Int ->
        var running = 0.0
        buckets.mapIndexed { i, bucket ->
            running += txs.filter { bucket.contains(it.transactionDate) }.sumOf { it.amount }
            // The sum keeps growing past uptoIdx, but those slots become null. For example, bucket
            // sums of 10, 5 and 0 with uptoIdx 2 give [10.0, 15.0, null].
            if (i < uptoIdx) running else null
        }
    }
    // This takes the longer of the two bucket lists. A 31-bucket period compared with a 30-bucket
    // one therefore still shows all 31 positions.
    val count = max(period.buckets.size, period.prevBuckets.size)
    // Only expenses that pass period.hasHappened are counted. The line is cut off after
    // period.bucketsElapsed buckets.
    val cumulative = runningTotals(expenses.filter { period.hasHappened(it.transactionDate) }, period.buckets, period.bucketsElapsed)
    // Passing the full size means every previous bucket gets a number.
    val cumulativePrev = runningTotals(prevExpenses, period.prevBuckets, period.prevBuckets.size)
    ChartCard(
        "Running total",
        if (periodKind == AnalyticsPeriod.CUSTOM) "Spending so far, against the same length of time just before"
        else "Spending so far, ${period.short} against ${period.prevLabel}",
        help = "Running total" to "The solid line adds up what you've spent so far this period. The dashed line is the same count for the period before, so you can see whether you're ahead or behind on any given day.",
    ) {
        // If the previous period has more buckets, labels and tooltips past the current buckets
        // fall back to blank strings.
        LineChart(
            labels = List(count) { period.buckets.getOrNull(it)?.label ?: "" },
            seriesA = cumulative + List(count - cumulative.size) { null },
            seriesB = cumulativePrev + List(count - cumulativePrev.size) { null },
            colorA = MaterialTheme.colorScheme.primary,
            colorB = MaterialTheme.colorScheme.outline,
            nameA = period.short,
            nameB = period.prevLabel.replaceFirstChar { it.uppercase() },
            formatValue = money,
            tooltipLabel = { period.buckets.getOrNull(it)?.tip ?: "" },
        )
        Spacer(Modifier.height(MaterialTheme.spacing.small))
        Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.medium), verticalAlignment = Alignment.Top) {
            LegendDot(MaterialTheme.colorScheme.primary, period.short)
            // Capitalised the same way as nameB, so the legend matches the chart's series
            // name.
            LegendDot(MaterialTheme.colorScheme.outline, period.prevLabel.replaceFirstChar { it.uppercase() })
        }
    }
}
