/*
 * Shared pieces of the Home screen: filter presets and transaction sources as enums, a filter-chip
 * model, the bulk-sheet choice, the per-day net of income minus expense, and the composables for
 * the day header, balance card and search bar. dayNet feeds DayHeader, which shows the size of the
 * net with a sign and a colour. BalanceCard and BreakdownRow pass one shared hidden flag to every
 * MoneyText, so all amounts are masked together. SearchAndFilters keeps only whether the filter
 * sheet is open; the caller owns the query and filters, which flow back through the change
 * callbacks, and the shell can move focus into the search field.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.app.LocalShellState
import codes.tashif.paisa.ui.components.MoneyText
import codes.tashif.paisa.ui.components.SearchLeadingIcon
import codes.tashif.paisa.ui.format.dayLabel
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/** Date filter presets; [bounds] in FilterDates.kt turns each into a day range. */
enum class DatePreset(val label: String) {
    TODAY("Today"),
    LAST_7_DAYS("Last 7 days"),
    THIS_MONTH("This month"),
    LAST_MONTH("Last month"),
    LAST_3_MONTHS("Last 3 months"),
    THIS_YEAR("This year"),
}

/** Where a transaction came from; [id] is the stored `source` value. */
enum class TxSource(val id: String, val label: String) {
    /**
     * Each id must match the source string saved on a transaction, so changing one stops stored
     * rows matching this entry.
     */
    MANUAL("manual", "Manual"),
    SMS("sms", "SMS"),
    STATEMENT("statement", "Statement"),
}

/** One dismissible chip for an active filter; [remove] returns the filters without it. */
class ActiveFilter(val label: String, val icon: ImageVector, val remove: (TxFilters) -> TxFilters)

/** The bulk sheet open on Home. */
enum class BulkSheet { RENAME, CATEGORY, ACCOUNT, DELETE }

/** Income minus expense over [rows]; other types count for neither. */
fun dayNet(rows: List<TransactionWithDetails>): Double =
    rows.filter { it.type == "income" }.sumOf { it.amount } - rows.filter { it.type == "expense" }.sumOf { it.amount }

/** Day label with that day's net total. */
@Composable
fun DayHeader(date: String, currency: String, net: Double, hidden: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(top = MaterialTheme.spacing.small, start = MaterialTheme.spacing.extraSmall, end = MaterialTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(dayLabel(date), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The amount is shown without its sign, which comes back through the prefix and colour.
        // For example, -120 shows as "−120" in red and 80 as "+80" in green, and a zero net counts
        // as positive.
        MoneyText(
            currency, kotlin.math.abs(net), hidden,
            style = MaterialTheme.typography.labelLarge,
            color = if (net < 0) expenseRed else incomeGreen,
            prefix = if (net < 0) "−" else "+",
            maskCount = 4,
        )
    }
}

/** The balance hero: total balance, this month's in and out, and the hide/show toggle. */
@Composable
fun BalanceCard(
    currency: String,
    totalBalance: Double,
    monthIncome: Double,
    monthExpense: Double,
    accounts: List<Account>,
    hidden: Boolean,
    onToggleHidden: () -> Unit,
) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    Surface(Modifier.fillMaxWidth(), shape = OverviewShapes.heroAlone, color = MaterialTheme.colorScheme.primaryContainer) {
        Column(Modifier.padding(MaterialTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Credit cards are left out of the balance, so only the other accounts are counted.
                val count = accounts.count { it.type != "Credit Card" }
                Text(
                    "Total balance · $count account${if (count == 1) "" else "s"}",
                    style = MaterialTheme.typography.labelLarge,
                    color = onSurface.copy(alpha = 0.75f),
                    modifier = Modifier.weight(1f),
                )
                // The icon shows the action, not the state: while the balances are hidden it
                // offers Visibility to reveal them.
                IconButton(onClick = onToggleHidden) {
                    Icon(
                        if (hidden) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
                        if (hidden) "Show balances" else "Hide balances",
                    )
                }
            }
            // Only the total is animated; the breakdown amounts below mask with four characters
            // when hidden.
            MoneyText(currency, totalBalance, hidden, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, animated = true)
            Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.medium)) {
                BreakdownRow("In this month", currency, monthIncome, hidden, incomeGreen)
                // The "Out" label relies on the income label before it for "this month", and both
                // amounts are passed in by the caller as month totals.
                BreakdownRow("Out", currency, monthExpense, hidden, expenseRed)
            }
        }
    }
}

/** A label with an amount in [tint]. */
@Composable
fun BreakdownRow(label: String, currency: String, amount: Double, hidden: Boolean, tint: Color) {
    // The trailing space in the label is what separates it from the amount, because this row sets
    // no spacing of its own.
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        MoneyText(currency, amount, hidden, style = MaterialTheme.typography.labelMedium, color = tint, fontWeight = FontWeight.SemiBold, maskCount = 4)
    }
}

/** The search field, the filter chips and the filter sheet above the Home list. */
@Composable
fun SearchAndFilters(
    query: String,
    onQueryChange: (String) -> Unit,
    filters: TxFilters,
    onFiltersChange: (TxFilters) -> Unit,
    onClearFilters: () -> Unit,
    categories: List<FilterMenuOption>,
    accounts: List<FilterMenuOption>,
    currency: String,
    count: Int,
) {
    // Only the sheet's visibility is kept here, and it resets to closed when this composable
    // leaves composition.
    var showSheet by remember { mutableStateOf(false) }
    // This is remembered so the same requester stays attached to the text field across
    // recompositions.
    val focus = remember { FocusRequester() }
    val shell = LocalShellState.current
    // The shell asks for focus (the / and Ctrl K shortcuts); the request is used once.
    LaunchedEffect(shell?.searchFocusPending) {
        if (shell?.searchFocusPending == true) {
            focus.requestFocus()
            shell.searchFocused()
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = MaterialTheme.spacing.medium)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            placeholder = searchPlaceholderTextLambda,
            leadingIcon = { SearchLeadingIcon(query, onClear = { onQueryChange("") }) },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
        // Besides the filters, the chip row receives hasQuery and onClearAll, and it opens the
        // sheet only by setting showSheet.
        FilterChipRow(
            filters = filters,
            hasQuery = query.isNotBlank(),
            currency = currency,
            categories = categories,
            accounts = accounts,
            onFiltersChange = onFiltersChange,
            onClearAll = onClearFilters,
            onOpenSheet = { showSheet = true },
        )
    }
    if (showSheet) {
        // The sheet gets the same onFiltersChange as the chips, and the result count passed in as
        // count. showSheet is cleared only through its onDismiss.
        FilterSheet(
            filters = filters,
            onFiltersChange = onFiltersChange,
            categories = categories,
            accounts = accounts,
            currency = currency,
            resultCount = count,
            onDismiss = { showSheet = false },
        )
    }
}
