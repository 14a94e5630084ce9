/*
 * Builds four headline expense figures for a period and shows them as a two-column card grid.
 * AnalyticsQuickStats turns the period's transactions and expense totals into label/value pairs
 * and passes them to the private QuickStats, which lays them out two per row. The biggest-expense
 * cell is tappable only when there is at least one expense, and tapping it opens that transaction
 * by id. QuickStats finds that cell by its label text, so both functions must use the same
 * "Biggest expense" string.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.theme.spacing

/** 2x2 grid of headline stats. */
@Composable
fun AnalyticsQuickStats(
    period: Period,
    periodTx: List<TransactionWithDetails>,
    expenses: List<TransactionWithDetails>,
    totalExpense: Double,
    prevExpense: Double,
    money: (Double) -> String,
    onOpenTransaction: (Int) -> Unit,
) {
    // maxByOrNull returns null for an empty list, which yields the "None" label and no tap
    // callback; on ties the first maximal transaction wins.
    val biggest = expenses.maxByOrNull { it.amount }
    val biggestLabel = biggest?.let { "${money(it.amount)} · ${merchantKey(it)}" } ?: "None"
    // A previous total of zero or below shows "No data"; equal totals fall into the "less" branch,
    // so 500 vs 500 reads as money(0) less spent.
    val vsPrev = when {
        prevExpense <= 0.0 -> "No data"
        totalExpense <= prevExpense -> "${money(prevExpense - totalExpense)} less spent"
        else -> "${money(totalExpense - prevExpense)} more spent"
    }
    // daysElapsed is raised to at least 1 so the average never divides by zero, e.g. 300 spent
    // with 0 days elapsed shows money(300). List order sets grid position: the first two entries
    // form the top row.
    val stats = listOf(
        "Average a day" to money(totalExpense / period.daysElapsed.coerceAtLeast(1)),
        "Transactions" to periodTx.size.toString(),
        "Biggest expense" to biggestLabel,
        "Vs ${period.prevLabel}" to vsPrev,
    )
    // The outer let yields a lambda that captures the biggest transaction's id, or null when there
    // are no expenses.
    QuickStats(stats = stats, onBiggest = biggest?.let { { onOpenTransaction(it.id) } })
}

/** 2x2 grid of summary stats, with the biggest-expense stat tappable. */
@Composable
private fun QuickStats(
    stats: List<Pair<String, String>>,
    onBiggest: (() -> Unit)?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            // chunked(2) splits the stats into rows of two cells each.
            stats.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each cell takes an equal share of the row width through weight(1f).
                    row.forEach { (label, value) ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(MaterialTheme.shapes.medium)
                                .then(
                                    if (label == "Biggest expense" && onBiggest != null) {
                                        // Clipping comes before clickable so the ripple stays
                                        // inside the rounded shape, and padding comes after so the
                                        // touch area includes it.
                                        Modifier.clickable(onClick = onBiggest)
                                    } else {
                                        Modifier
                                    },
                                )
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                        ) {
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Long values, such as a merchant name in the biggest-expense cell,
                            // are cut to two lines with an ellipsis.
                            Text(
                                text = value,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
