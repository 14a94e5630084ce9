/*
 * Shows income, expense and their difference for the period as three equal-width cards in one row.
 * The income and expense cards each carry a signed percentage change against the previous period's
 * total. That text is followed by the previous period's label, except for custom periods. The
 * saved card instead shows savings as a share of income.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.roundToInt

/** The three headline totals (Income / Expense / Saved) for the selected period. */
@Composable
fun SummaryCards(
    periodKind: AnalyticsPeriod,
    period: Period,
    currency: String,
    totalIncome: Double,
    totalExpense: Double,
    prevIncome: Double,
    prevExpense: Double
) {
    val spacing = MaterialTheme.spacing
    // Custom periods still get the percentage, just without the " vs …" suffix.
    val showDelta = periodKind != AnalyticsPeriod.CUSTOM

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.smaller),
        verticalAlignment = Alignment.Top
    ) {
        // signedPercent may return null, and then the card gets no trend text at all.
        MonthTotalCard(
            caption = "Income",
            amount = compactMoney(currency, totalIncome),
            amountColor = incomeGreen,
            modifier = Modifier.weight(1f),
            trendText = signedPercent(totalIncome, prevIncome)
                ?.let { if (showDelta) "$it vs ${period.prevLabel}" else it }
        )
        MonthTotalCard(
            caption = "Expense",
            amount = compactMoney(currency, totalExpense),
            amountColor = expenseRed,
            modifier = Modifier.weight(1f),
            trendText = signedPercent(totalExpense, prevExpense)
                ?.let { if (showDelta) "$it vs ${period.prevLabel}" else it }
        )
        // Negative when spending exceeds income; zero still counts as saved and is shown green.
        val saved = totalIncome - totalExpense
        // Income 2000 and expense 1500 give saved 500, shown as "25% of income"; income of 0 or
        // less shows no trend, so nothing is divided by zero.
        MonthTotalCard(
            caption = "Saved",
            amount = compactMoney(currency, saved),
            amountColor = if (saved >= 0) incomeGreen else expenseRed,
            modifier = Modifier.weight(1f),
            trendText = if (totalIncome > 0)
                "${(saved / totalIncome * 100).roundToInt()}% of income" else null
        )
    }
}
