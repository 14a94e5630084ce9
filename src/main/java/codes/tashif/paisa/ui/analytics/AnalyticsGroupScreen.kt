/*
 * Renders the detail page for one analytics group, rebuilding every figure from the passed
 * transaction list on each recomposition. The list is filtered to the group once and remembered.
 * It is then narrowed to the period unless allTime is set, and that scoped list feeds the total
 * cards and the per-day sections, while the six-month chart reads the unscoped group list. No
 * state is held here: the all-time toggle belongs to the caller and is reported through
 * onAllTimeChange, and back and row taps leave through callbacks, taps carrying only the
 * transaction id.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.TransactionGroup
import codes.tashif.paisa.ui.components.TransactionRow
import codes.tashif.paisa.ui.components.charts.GroupedBarChart
import codes.tashif.paisa.ui.format.dayLabel
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

import java.util.Calendar
import kotlin.math.abs

/**
 * Detail view for a merchant / category / account group. Header → period filter chips →
 * spent / received / net totals → 6-month grouped in/out chart → transactions grouped by day.
 * Totals and the day list obey [period]/[allTime].
 */
@Composable
fun AnalyticsGroupScreen(
    group: AnalyticsGroup,
    transactions: List<TransactionWithDetails>,
    period: Period,
    allTime: Boolean,
    onAllTimeChange: (Boolean) -> Unit,
    currency: String,
    balancesHidden: Boolean,
    onBack: () -> Unit,
    onOpenTransaction: (Int) -> Unit,
) {
    // Recomputed only when group or transactions change; the period narrowing below runs again on
    // every recomposition, so switching chips never refilters the full list.
    val groupTx = remember(group, transactions) { transactions.filter { group.matches(it) } }
    // With allTime true the period is ignored, so the totals and the day list cover the group's
    // whole history.
    val scoped = if (allTime) groupTx else groupTx.filter { period.contains(it.transactionDate) }
    // pos holds expenses and neg holds income; a transaction of any other type lands in neither
    // and so counts in no total card.
    val pos = scoped.filter { it.type == "expense" }
    val neg = scoped.filter { it.type == "income" }
    // The account title and the category avatar come from the first matching transaction in list
    // order, whatever the scope, so they stay fixed while chips toggle; with no matches the title
    // falls back to "Account" and the avatar gets a null icon and colour.
    val first = groupTx.firstOrNull()
    val title = when (group.kind) {
        AnalyticsGroup.Kind.ACCOUNT -> first?.accountName ?: "Account"
        else -> group.key
    }
    // Used as an expression with no else branch, so adding a new Kind will not compile until it
    // gets a subtitle here.
    val subtitle = when (group.kind) {
        AnalyticsGroup.Kind.CATEGORY -> "Category"
        AnalyticsGroup.Kind.MERCHANT -> "Place"
        AnalyticsGroup.Kind.ACCOUNT -> "Account"
    }

    // Income vs expense per month for the six months ending at the period's last month,
    // taken from the group's full history regardless of the all-time filter.
    val monthBars = run {
        // The window ends at this month: if lastMonth is June, i runs 5 down to 0 and the bars go
        // January through June, oldest first; clone leaves lastMonth itself unshifted.
        val cal = period.lastMonth
        (5 downTo 0).map { i ->
            val m = cal.clone().apply { add(Calendar.MONTH, -i) }
            // Transactions are matched to a bar by string prefix, so only a transactionDate that
            // begins with this year-month text is counted in that month.
            val key = Period.fmt("yyyy-MM", m)
            val mTx = groupTx.filter { it.transactionDate.startsWith(key) }
            // Each triple is (short month label, income sum, expense sum); the order matters
            // because the chart takes the second value as series "In" and the third as "Out".
            Triple(Period.fmt("MMM", m), mTx.filter { it.type == "income" }.sumOf { it.amount }, mTx.filter { it.type == "expense" }.sumOf { it.amount })
        }
    }

    // Newest day first.
    val byDay = scoped.groupBy { it.transactionDate.take(10) }.toList().sortedByDescending { it.first }.toMap()

    // The header row sits outside the LazyColumn, so it stays in place while the list scrolls.
    Column(Modifier.fillMaxSize()) {
        // Header: back button, avatar, title and kind.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Spacer(Modifier.width(4.dp))
            // Only category groups pass an icon and colour; merchant and account avatars get nulls
            // and rely on the label and the accent colour.
            GroupAvatar(
                label = title,
                iconName = if (group.kind == AnalyticsGroup.Kind.CATEGORY) first?.categoryIcon else null,
                colorHex = if (group.kind == AnalyticsGroup.Kind.CATEGORY) first?.categoryColor else null,
                accent = MaterialTheme.colorScheme.primary,
                size = 40.dp,
            )
            Spacer(Modifier.width(MaterialTheme.spacing.small))
            // weight(1f) gives the text column the rest of the row, so a long title is ellipsized
            // instead of crowding the avatar.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = MaterialTheme.spacing.medium, end = MaterialTheme.spacing.medium, bottom = MaterialTheme.spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
        ) {
            // Period / all-time filter chips.
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                ) {
                    // Both chips reflect one boolean, so exactly one is selected; tapping the chip
                    // already selected still calls onAllTimeChange with the same value.
                    FilterChip(selected = !allTime, onClick = { onAllTimeChange(false) }, label = { Text(period.label) })
                    FilterChip(selected = allTime, onClick = { onAllTimeChange(true) }, label = { Text("All Time") })
                }
            }

            // Spent, received and net totals for the selected scope.
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
                    // The figure after the dot counts the scoped expense transactions, so three
                    // expenses of 120, 80 and 100 show "Spent · 3" with 300.
                    MonthTotalCard("Spent \u00b7 ${pos.size}", formatMoney(currency, pos.sumOf { it.amount }, balancesHidden), expenseRed, Modifier.weight(1f))
                    MonthTotalCard("Received \u00b7 ${neg.size}", formatMoney(currency, neg.sumOf { it.amount }, balancesHidden), incomeGreen, Modifier.weight(1f))
                    // Net is received minus spent: received 500 and spent 320 give 180, shown
                    // green; spent 600 gives −100, shown red; exactly zero counts as green.
                    val net = neg.sumOf { it.amount } - pos.sumOf { it.amount }
                    MonthTotalCard("Net", formatMoney(currency, net, balancesHidden), if (net >= 0.0) incomeGreen else expenseRed, Modifier.weight(1f))
                }
            }

            // Chart is shown only when at least one of the six months has activity.
            if (monthBars.any { it.second > 0.0 || it.third > 0.0 }) {
                item {
                    ChartCard("Last 6 months", "Money in and out \u00b7 tap a group") {
                        GroupedBarChart(
                            monthBars.map { it.first },
                            monthBars.map { it.second },
                            monthBars.map { it.third },
                            incomeGreen,
                            expenseRed,
                            nameA = "In",
                            nameB = "Out",
                            formatValue = { formatMoney(currency, it) },
                            note = { a, b -> "Net " + (if (a >= b) "+" else "\u2212") + formatMoney(currency, abs(a - b)) },
                        )
                        Spacer(Modifier.height(MaterialTheme.spacing.small))
                        Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.medium)) {
                            LegendDot(incomeGreen, "In")
                            LegendDot(expenseRed, "Out")
                        }
                    }
                }
            }

            // Transactions grouped by day.
            if (scoped.isEmpty()) {
                item {
                    Spacer(Modifier.height(MaterialTheme.spacing.large))
                    // Reached whenever the scope yields no transactions; this single item replaces
                    // the whole day list.
                    EmptyState("Nothing in ${period.label}", "Switch to All time to see older transactions")
                }
            } else {
                // Each day adds two lazy items, a header keyed "h" plus the date and a card keyed
                // "g" plus the date; groupBy makes the dates distinct, so the keys stay unique,
                // and byDay's insertion order from the sorted toMap sets the on-screen order,
                // newest day first.
                byDay.forEach { (date, items) ->
                    item(key = "h$date") {
                        Row(
                            Modifier.fillMaxWidth().padding(start = 4.dp, top = MaterialTheme.spacing.small, end = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                dayLabel(date),
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Day net: income adds, expense subtracts, other types are ignored.
                            val net = items.sumOf {
                                // For one day, income 200 and expense 50 give +150, and a day
                                // holding only other types sums to 0 and shows a plus sign.
                                when (it.type) {
                                    "income" -> it.amount
                                    "expense" -> -it.amount
                                    else -> 0.0
                                }
                            }
                            // The sign is chosen here and only the magnitude is formatted, so a
                            // negative day shows the Unicode minus before the amount.
                            Text(
                                (if (net >= 0.0) "+" else "\u2212") + formatMoney(currency, abs(net), balancesHidden),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    item(key = "g$date") {
                        // TransactionGroup supplies each row's position within the day card, which
                        // is passed straight to TransactionRow; a tap reports only the transaction
                        // id to the caller.
                        TransactionGroup(items) { tx, position ->
                            TransactionRow(
                                tx = tx,
                                currency = currency,
                                balancesHidden = balancesHidden,
                                position = position,
                                onClick = { onOpenTransaction(tx.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
