/*
 * Builds a month-by-month income and expense comparison as paired bars. It first chooses the month
 * calendars: the twelve months of the selected year, or the six months ending at period.lastMonth.
 * It then filters transactions into each month by the date-string prefix and sums the income and
 * expense amounts. Those rows feed the grouped chart, its net-difference note and a two-colour
 * legend.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.ui.components.charts.GroupedBarChart
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing
import java.util.Calendar
import kotlin.math.abs

@Composable
fun IncomeVsExpenseCard(
    periodKind: AnalyticsPeriod,
    period: Period,
    transactions: List<TransactionWithDetails>,
    money: (Double) -> String
) {
    // For a year, day 1 is set before the month, so a late day such as the 31st can't carry over
    // into the following month. Otherwise back runs from 5 to 0, giving the oldest month first and
    // ending at lastMonth itself.
    val months: List<PaisaCalendar> = if (periodKind == AnalyticsPeriod.YEAR) {
        (0 until 12).map { i -> period.cal.clone().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, i) } }
    } else {
        (5 downTo 0).map { back -> period.lastMonth.clone().apply { add(Calendar.MONTH, -back) } }
    }
    
    // A transaction counts toward a month only when its date string starts with that month's
    // "yyyy-MM" text. A type other than "income" or "expense" adds to neither total.
    val rows: List<Triple<String, Double, Double>> = months.map { cal ->
        val tx = transactions.filter { it.transactionDate.startsWith(Period.fmt("yyyy-MM", cal)) }
        // The order is label, income, expense, matching labels, seriesA and seriesB below.
        Triple(
            Period.fmt("MMM", cal),
            tx.filter { it.type == "income" }.sumOf { it.amount },
            tx.filter { it.type == "expense" }.sumOf { it.amount }
        )
    }
    
    ChartCard(
        title = "Income vs expense",
        subtitle = if (periodKind == AnalyticsPeriod.YEAR) "Each month of ${period.short}"
        else "Last 6 months · tap a group",
        help = "Income vs expense" to "Each pair of bars is one month: money in on the left, money out on the right. Tap a pair to see both totals."
    ) {
        // The note lambda is rebuilt only when money changes. For example, income 500 and expense
        // 800 give "Net −" plus money(300); equal totals show "+".
        GroupedBarChart(
            labels = rows.map { it.first },
            seriesA = rows.map { it.second },
            seriesB = rows.map { it.third },
            colorA = incomeGreen,
            colorB = expenseRed,
            nameA = "Income",
            nameB = "Expense",
            formatValue = money,
            note = remember(money) {
                { inc: Double, exp: Double ->
                    "Net ${if (inc >= exp) "+" else "−"}${money(abs(inc - exp))}"
                }
            }
        )
        Spacer(Modifier.height(MaterialTheme.spacing.small))
        // The legend colours match colorA and colorB so each bar can be told apart.
        Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.medium)) {
            LegendDot(incomeGreen, "Income")
            LegendDot(expenseRed, "Expense")
        }
    }
}
