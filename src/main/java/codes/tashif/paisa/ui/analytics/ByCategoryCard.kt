/*
 * Builds the category breakdown card. The breakdownIncome flag chooses which transaction list and
 * which total feed it. The flag is not held here: the pill switch reports each choice through
 * onBreakdownChange, and the card only changes once the caller passes the new value back. The
 * chosen list is ranked once, and those same rank items drive the donut slices, the short list and
 * the full list handed to onSeeAll.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.components.charts.ChartEntry
import codes.tashif.paisa.ui.components.charts.DonutChart
import codes.tashif.paisa.ui.theme.spacing

/**
 * Category donut + ranked list with a Spending/Income switch. The list shows the
 * top five categories; when there are more, a "See all" button opens the full list.
 */
@Composable
fun ByCategoryCard(
    breakdownIncome: Boolean,
    onBreakdownChange: (Boolean) -> Unit,
    expenses: List<TransactionWithDetails>,
    incomes: List<TransactionWithDetails>,
    totalExpense: Double,
    totalIncome: Double,
    period: Period,
    currency: String,
    money: (Double) -> String,
    onOpen: (AnalyticsGroup) -> Unit,
    onSeeAll: (String, List<RankItem>) -> Unit,
) {
    // Ranks are rebuilt on every recomposition from whichever list the flag selects, so the chart,
    // rows and See-all list always describe the same mode.
    val ranks = categoryRanks(if (breakdownIncome) incomes else expenses)
    // The total has to follow the same flag as the ranks, because it becomes the donut's centre
    // value.
    val total = if (breakdownIncome) totalIncome else totalExpense
    ChartCard("By category", "Tap a category to see its transactions") {
        PillTabs(
            options = listOf("Spending" to false, "Income" to true),
            selected = breakdownIncome,
            onSelect = onBreakdownChange,
        )
        Spacer(Modifier.height(MaterialTheme.spacing.small))
        // If the selected mode has no ranked categories, the chart and list are replaced by a
        // centred message naming the period.
        if (ranks.isEmpty()) {
            Text(
                text = (if (breakdownIncome) "No income in " else "No spending in ") + period.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MaterialTheme.spacing.large),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DonutChart(
                    entries = ranks.map { ChartEntry(it.label, it.amount, it.color) },
                    centerValue = money(total),
                    centerCaption = if (breakdownIncome) "total received" else "total spent",
                    summary = money,
                    percentCaption = if (breakdownIncome) "of income" else "of spending",
                )
                Spacer(Modifier.height(MaterialTheme.spacing.small))
                // Only the first LEGEND_ROWS items are shown here, and rows beyond that are
                // reached only through the button below.
                RankList(ranks.take(LEGEND_ROWS), currency, onOpen)
                // The button appears only when rows are hidden: with LEGEND_ROWS + 1 categories,
                // one is hidden and the button is shown, while with exactly LEGEND_ROWS it is not.
                if (ranks.size > LEGEND_ROWS) {
                    SeeAllButton("See all ${ranks.size} categories") {
                        // The whole ranks list is handed on, not the truncated one, together with
                        // a title that matches the current mode.
                        onSeeAll(
                            if (breakdownIncome) "Income by category" else "Spending by category",
                            ranks,
                        )
                    }
                }
            }
        }
    }
}
