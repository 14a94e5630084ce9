/*
 * Shows the transaction list with search, filters, grouping by day and multi-select bulk editing,
 * plus the balance overview used in both the list and a separate pane. State comes from
 * HomeViewModel flows collected into Compose state, and edits go through TransactionViewModel.
 * Filtered rows are grouped by date into a header item and a group item per day. The selection is
 * a local set of ids that is mirrored into the shell's selectionMode, kept in step with the
 * filtered list, and cleared by done() after any bulk action. HomeOverview is shared by
 * RecordsScreen and HomeSummaryPane, and each collects its own state.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.app.LocalShellState
import codes.tashif.paisa.ui.app.LocalWindowWidth
import codes.tashif.paisa.ui.app.WindowWidth
import codes.tashif.paisa.ui.app.CenteredContent
import codes.tashif.paisa.ui.components.AccountVisuals
import codes.tashif.paisa.ui.components.CategoryVisuals
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.MoneyText
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.components.TransactionGroup
import codes.tashif.paisa.ui.components.TransactionRow
import codes.tashif.paisa.ui.components.listPlacementSpring
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.platform.VerticalScrollbarFor
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing
import codes.tashif.paisa.ui.transaction.DeleteTransactionDialog
import codes.tashif.paisa.ui.transaction.TransactionViewModel

import org.koin.compose.viewmodel.koinViewModel

/**
 * Holds all selection, sheet and dialog state locally, so leaving the screen drops any selection
 * and any open sheet.
 */
@Composable
fun RecordsScreen(viewModel: HomeViewModel = koinViewModel()) {
    val summary by viewModel.homeSummary.collectAsState()
    val filtered by viewModel.filteredTransactions.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val filters by viewModel.txFilters.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val hidden by viewModel.balancesHidden.collectAsState()
    val editingId by viewModel.selectedTransactionId.collectAsState()
    // Writes such as rename, move and delete go through this second view model, while reads come
    // from the HomeViewModel.
    val txVm: TransactionViewModel = koinViewModel()
    // A null value means no bulk sheet is shown; the when block below picks the sheet from this
    // value.
    var bulkSheet by remember { mutableStateOf<BulkSheet?>(null) }

    // Both medium and compact widths count as compact here; only LARGE does not.
    val isCompact = LocalWindowWidth.current != WindowWidth.LARGE
    // A query of only spaces counts as no search, so the overview shows instead of the results
    // summary.
    val hasFilters = query.isNotBlank() || filters.isActive
    val listState = rememberLazyListState()

    // Multi-select state lives here so it can drive the shell's selection mode.
    var selectedIds by remember { mutableStateOf(setOf<Int>()) }
    // The anchor is not cleared when the selection is emptied, so it can point at a row that has
    // since been filtered out, and selectRange handles that case.
    var lastTappedId by remember { mutableStateOf<Int?>(null) }
    // A non-null value opens the single-row delete dialog at the bottom of this function.
    var detailRow by remember { mutableStateOf<TransactionWithDetails?>(null) }
    val selectionActive = selectedIds.isNotEmpty()

    // Flips a row's membership and makes it the anchor for range selection.
    fun toggle(id: Int) {
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
        lastTappedId = id
    }

    // Adds every row between the anchor and this one; without a usable anchor it toggles instead.
    fun selectRange(id: Int) {
        // Positions come from the visible filtered order, not from id values.
        val ids = filtered.map { it.id }
        // With no anchor, from equals to, so the range is just this row and it is added, not
        // toggled. Example: ids [5, 9, 3, 7], anchor 9, long-press on 7 gives from 1 and to 3,
        // which adds 9, 3 and 7.
        val from = ids.indexOf(lastTappedId ?: id)
        val to = ids.indexOf(id)
        if (from >= 0 && to >= 0) {
            // A range only adds ids and never removes ones already selected.
            selectedIds = selectedIds + ids.subList(minOf(from, to), maxOf(from, to) + 1)
            lastTappedId = id
            return
        }
        toggle(id)
    }

    // Closes the open bulk sheet and clears the selection.
    fun done() {
        bulkSheet = null
        selectedIds = emptySet()
    }

    // Expose selection mode to the shell; reset on leave.
    val shell = LocalShellState.current
    // Keyed on the flag, so the shell is updated only when selection starts or ends, not on every
    // change of count.
    LaunchedEffect(selectionActive) { shell?.selectionMode = selectionActive }
    // The Unit key runs this once, so the reset happens only when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { shell?.selectionMode = false } }

    // Back clears an active multi-selection.
    PlatformBackHandler(selectionActive) { selectedIds = emptySet() }

    // Drop selections that no longer exist in the filtered list so the
    // toolbar's count never includes missing rows.
    LaunchedEffect(filtered) {
        // A HashSet gives constant-time membership checks for the filter below.
        val presentIds = filtered.mapTo(HashSet()) { it.id }
        // Writes state only when something is stale, which avoids a recomposition on every list
        // update. Example: selected {2, 4} with visible ids {4, 5} becomes {4}.
        if (selectedIds.any { it !in presentIds }) {
            selectedIds = selectedIds.filterTo(HashSet()) { it in presentIds }
        }
    }

    // Keeps the filtered list order; it feeds the rename sheet and the SMS count in the delete
    // dialog.
    val selectedRows = filtered.filter { it.id in selectedIds }

    CenteredContent {
       Column(Modifier.fillMaxSize()) {
        PaisaTopBar(if (isCompact) "Paisa" else "Transactions")
        if (selectionActive) {
            // Toggle-all clears when the count is at least the visible total, and otherwise
            // selects every visible row.
            SelectionBar(
                count = selectedIds.size,
                total = filtered.size,
                onClose = { selectedIds = emptySet() },
                onToggleAll = {
                    selectedIds = if (selectedIds.size >= filtered.size) emptySet()
                    else filtered.mapTo(HashSet()) { it.id }
                },
            )
        } else {
            // Category options carry their type, while account options leave it out.
            SearchAndFilters(
                query = query,
                onQueryChange = viewModel::setSearchQuery,
                filters = filters,
                onFiltersChange = viewModel::setTxFilters,
                onClearFilters = viewModel::clearTxFilters,
                categories = categories.map { FilterMenuOption(it.id, it.name, CategoryVisuals.icon(it.icon, it.name), it.type) },
                accounts = accounts.map { FilterMenuOption(it.id, it.name, AccountVisuals.icon(it.type, it.icon)) },
                currency = summary.currency,
                count = filtered.size,
            )
        }

       Box(Modifier.fillMaxSize()) {
        val s = MaterialTheme.spacing
        // Reserve room at the bottom so the last row clears the floating toolbar and nav bar.
        val listBottomReserve = if (selectionActive) 112.dp else s.extraLarge
        // The bottom padding adds the floating nav inset, so rows are not hidden behind the
        // navigation.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = s.medium, end = s.medium, bottom = listBottomReserve + LocalFloatingNavInset.current),
            verticalArrangement = Arrangement.spacedBy(s.smaller),
        ) {
            // The overview appears only in compact width without filters; any filter replaces it
            // with the results summary, at every width.
            if (!hasFilters && isCompact) {
                item { HomeOverview(viewModel) }
            } else if (hasFilters) {
                item { FilterResultsSummary(filtered, summary.currency, hidden) }
            }
            // The empty-state wording depends on whether filters caused the empty result.
            if (filtered.isEmpty()) {
                item { EmptyState(if (hasFilters) "No matches" else "No transactions yet", if (hasFilters) "Try a different search or clear filters" else "Tap + to record your first expense or income") }
            } else {
                // The first ten characters of the date are the grouping key, so rows from the same
                // day at different times share one group; groupBy keeps the order in which each
                // day first appears.
                filtered.groupBy { it.transactionDate.take(10) }.forEach { (date, rows) ->
                    item(key = "day_$date") {
                        val groupIds = rows.map { it.id }
                        Box(
                            Modifier.animateItem(placementSpec = listPlacementSpring()).then(
                                // While selecting, tapping a day header selects or clears that whole day.
                                if (selectionActive) Modifier.clickable {
                                    // If the whole day is already selected, it is removed;
                                    // otherwise only its missing rows are added.
                                    selectedIds = if (selectedIds.containsAll(groupIds)) selectedIds - groupIds.toSet()
                                    else selectedIds + groupIds
                                } else Modifier
                            )
                        ) {
                            DayHeader(date, summary.currency, dayNet(rows), hidden)
                        }
                    }
                    item(key = "group_$date") {
                        Box(Modifier.animateItem(placementSpec = listPlacementSpring())) {
                            // The checked value is null outside selection mode and a Boolean
                            // inside it.
                            TransactionGroup(rows) { tx, pos ->
                                val checked = if (selectionActive) tx.id in selectedIds else null
                                // The fourth argument marks the row being edited, and it is turned
                                // off while selecting.
                                TransactionRow(
                                    tx,
                                    summary.currency,
                                    hidden,
                                    !selectionActive && editingId == tx.id,
                                    // Asks for confirmation before deleting this row.
                                    { detailRow = tx },
                                    pos,
                                    checked,
                                    // Long-press: extends the selection as a range, or starts one.
                                    {
                                        if (selectionActive) selectRange(tx.id)
                                        else toggle(tx.id)
                                    },
                                    // Tap: toggles while selecting, otherwise opens the transaction.
                                    {
                                        if (selectionActive) toggle(tx.id)
                                        else viewModel.openTransaction(tx.id)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // The scrollbar is drawn over the list at the right edge and follows the same list state.
        VerticalScrollbarFor(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())

        // The toolbar enters and leaves by sliding its own full height from below.
        androidx.compose.animation.AnimatedVisibility(
            visible = selectionActive,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = MaterialTheme.spacing.medium + LocalFloatingNavInset.current),
        ) {
            // Each action only picks a sheet; nothing is changed until that sheet confirms.
            BulkToolbar(
                selectionActive,
                onRename = { bulkSheet = BulkSheet.RENAME },
                onCategory = { bulkSheet = BulkSheet.CATEGORY },
                onAccount = { bulkSheet = BulkSheet.ACCOUNT },
                onDelete = { bulkSheet = BulkSheet.DELETE },
            )
        }
       }
       }
    }

    // --- Bulk dialogs ---
    val ids = selectedIds
    // Dismissing a sheet keeps the selection, while applying one calls done() to clear both. The
    // ids value is the selection at this composition.
    when (bulkSheet) {
        null -> Unit
        // Rename gets the full rows, not just ids, and applies whatever mapping of names the sheet
        // returns.
        BulkSheet.RENAME -> BulkRenameSheet(
            items = selectedRows,
            onApply = { names -> txVm.renameTransactions(names); done() },
            onDismiss = { bulkSheet = null },
        )
        // Only categories typed exactly "expense" or "income" are listed, each under its own
        // section.
        BulkSheet.CATEGORY -> BulkPickSheet(
            title = "Move ${ids.size} to category",
            sections = listOf("Expense" to "expense", "Income" to "income").map { (label, type) ->
                label to categories.filter { it.type == type }.map { PickOption(it.id, it.name, null, CategoryVisuals.icon(it.icon, it.name)) }
            },
            onPick = { opt -> txVm.setCategoryFor(ids, opt.id); done() },
            onDismiss = { bulkSheet = null },
        )
        // One section with a null label. The chosen account's name is passed along with its id.
        BulkSheet.ACCOUNT -> BulkPickSheet(
            title = "Move ${ids.size} to account",
            sections = listOf(null to accounts.map { PickOption(it.id, it.name, it.type, AccountVisuals.icon(it.type, it.icon)) }),
            onPick = { opt -> txVm.setAccountFor(ids, opt.id, opt.name); done() },
            onDismiss = { bulkSheet = null },
        )
        // Only rows whose source is exactly "sms" are counted toward the SMS notice.
        BulkSheet.DELETE -> BulkDeleteDialog(
            count = ids.size,
            fromSms = selectedRows.count { it.source == "sms" },
            onConfirm = { txVm.deleteTransactions(ids); done() },
            onDismiss = { bulkSheet = null },
        )
    }

    // Delete confirmation for a single row.
    detailRow?.let { tx ->
        DeleteTransactionDialog(
            isManual = tx.source == "manual",
            onConfirm = {
                detailRow = null
                txVm.deleteTransaction(tx.id)
            },
            onDismiss = { detailRow = null },
        )
    }
}

/**
 * Collects its own flows, so it stays self-contained whether it is placed in the list or in the
 * side pane.
 */
@Composable
private fun HomeOverview(viewModel: HomeViewModel) {
    val summary by viewModel.homeSummary.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val people by viewModel.debtPeople.collectAsState()
    val hidden by viewModel.balancesHidden.collectAsState()
    val haptics = rememberHaptics()
    val s = MaterialTheme.spacing

    Column(Modifier.padding(bottom = s.small), verticalArrangement = Arrangement.spacedBy(s.small)) {
        BalanceCard(
            summary.currency,
            summary.totalBalance,
            summary.monthIncome,
            summary.monthExpense,
            accounts,
            hidden,
            onToggleHidden = { haptics.toggle(hidden); viewModel.toggleBalancesHidden() },
        )
        if (summary.creditCards.isNotEmpty()) {
            CreditCardPanel(summary, hidden)
        }
        // The panel shows only if some person's balance has an absolute value of at least 0.005,
        // so amounts that round to zero at two decimals, such as 0.004, do not count.
        if (people.any { kotlin.math.abs(it.balance) >= 0.005 }) {
            DebtsPanel(
                people = people,
                currency = summary.currency,
                balancesHidden = hidden,
                onOpen = { haptics.click(); viewModel.selectTab(AppTab.DEBTS) },
            )
        }
    }
}

/**
 * A standalone scrolling column that wraps HomeOverview under its own top bar, with its own scroll
 * state and scrollbar.
 */
@Composable
fun HomeSummaryPane(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = koinViewModel(),
) {
    val scrollState = rememberScrollState()
    val spacing = MaterialTheme.spacing

    Box(modifier) {
        Column(Modifier.fillMaxSize()) {
            PaisaTopBar("Overview")
            // The second padding call adds extra bottom space after the zero bottom padding of the
            // first.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(start = spacing.small, top = 0.dp, end = spacing.large, bottom = 0.dp)
                    .padding(bottom = spacing.large),
                verticalArrangement = Arrangement.Top,
            ) {
                HomeOverview(viewModel)
            }
        }
        VerticalScrollbarFor(
            scrollState,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * Types other than "expense" and "income" are counted in the total but left out of both sums.
 * Example: rows of 40 expense, 10 expense and 25 income show "3 transactions · 50 out · 25 in".
 */
@Composable
private fun FilterResultsSummary(rows: List<TransactionWithDetails>, currency: String, hidden: Boolean) {
    val expense = rows.filter { it.type == "expense" }.sumOf { it.amount }
    val income = rows.filter { it.type == "income" }.sumOf { it.amount }
    Row(Modifier.padding(vertical = MaterialTheme.spacing.extraSmall), verticalAlignment = Alignment.CenterVertically) {
        // One row reads "1 transaction"; zero or more than one adds the "s".
        Text("${rows.size} transaction${if (rows.size == 1) "" else "s"}", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Each amount part, with its separator, appears only when its sum is above zero.
        if (expense > 0) {
            Text("  ·  ", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.outline)
            MoneyText(currency, expense, hidden, style = MaterialTheme.typography.labelLarge, color = expenseRed, maskCount = 4)
            Text(" out", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (income > 0) {
            Text("  ·  ", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.outline)
            MoneyText(currency, income, hidden, style = MaterialTheme.typography.labelLarge, color = incomeGreen, maskCount = 4)
            Text(" in", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
