/*
 * Builds the analytics screen from the view model's state flows. It turns the selected period
 * kind, offset and custom range into a `Period`, then splits the transactions into those in the
 * period and those in the previous one. It sums expenses and income for both. Each card is wrapped
 * in a composable lambda, and the lambdas are laid out as one lazy column or as two columns of
 * equal width. Opening a group from any card swaps the whole screen for `AnalyticsGroupScreen`
 * until the group is cleared, and a "See all" ranking opens a sheet on top.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.platform.VerticalScrollbarFor
import codes.tashif.paisa.ui.theme.spacing
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

/**
 * Every flow is collected as Compose state, so an emission from any of them recomposes the screen.
 * The default view model is resolved through Koin.
 */
@Suppress("LongMethod")
@Composable
fun AnalysisScreen(viewModel: AnalyticsViewModel = koinViewModel()) {
    val allTransactions by viewModel.transactions.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val periodType by viewModel.analyticsPeriod.collectAsState()
    val offset by viewModel.analyticsOffset.collectAsState()
    val drillGroup by viewModel.analyticsGroup.collectAsState()
    val balancesHidden by viewModel.balancesHidden.collectAsState()

    // Falls back to the rupee sign whenever `settings` is null.
    val currency = settings?.currency ?: "₹"
    // Remembered per currency, so the cards get the same formatter lambda until the currency
    // changes.
    val formatter = remember(currency) { { v: Double -> formatMoney(currency, v) } }
    val custom by viewModel.analyticsCustom.collectAsState()

    // Minute-resolution clock tick, realigned to the next minute boundary each time.
    var nowMinute by remember { mutableLongStateOf(nowMillis() / 60_000L) }
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps only until the next whole minute. At 45,300 ms past a minute, the delay is
            // 60,000 − 45,300 = 14,700 ms. The loop lives as long as this composable stays in
            // composition, because the `Unit` key never changes.
            delay(60_000L - nowMillis() % 60_000L)
            // Integer division gives minutes since the epoch. A new value invalidates the
            // remembered `Period` below.
            nowMinute = nowMillis() / 60_000L
        }
    }

    // The minute tick and the transactions are keys too, so the period is rebuilt
    // when the clock moves on or the data changes.
    val period = remember(periodType, offset, custom, nowMinute, allTransactions) {
        // `nowMinute` and `allTransactions` are not passed in; they only force this construction
        // to run again.
        Period(periodType, offset, custom)
    }
    val groupAllTime by viewModel.groupAllTime.collectAsState()

    // Drilling into a single group replaces the main screen.
    drillGroup?.let { g ->
        PlatformBackHandler { viewModel.openAnalyticsGroup(null) }
        // Gets the full transaction list and the current period, so the group screen does its own
        // filtering and all-time switch.
        AnalyticsGroupScreen(
            group = g,
            transactions = allTransactions,
            period = period,
            allTime = groupAllTime,
            onAllTimeChange = viewModel::setGroupAllTime,
            currency = currency,
            balancesHidden = balancesHidden,
            onBack = { viewModel.openAnalyticsGroup(null) },
            onOpenTransaction = { viewModel.openTransaction(it) },
        )
        // Returning here skips the main layout and the "See all" sheet for as long as a group is
        // open.
        return
    }

    // Rebuilt only when the list or the remembered `Period` instance changes, which includes every
    // minute tick.
    val inRange = remember(allTransactions, period) {
        allTransactions.filter { period.contains(it.transactionDate) }
    }
    // The same transactions checked against the previous period. These feed the period-over-period
    // comparisons.
    val prev = remember(allTransactions, period) {
        allTransactions.filter { period.inPrevious(it.transactionDate) }
    }
    // Only the exact strings "expense" and "income" are counted. Any other type stays out of both
    // totals but remains in `inRange`.
    val outgoing = inRange.filter { it.type == "expense" }
    val incoming = inRange.filter { it.type == "income" }

    // `sumOf` over an empty list gives 0.0, so an empty period shows zero totals rather than
    // failing.
    val totalOut = outgoing.sumOf { it.amount }
    val totalIn = incoming.sumOf { it.amount }
    val prevOut = prev.filter { it.type == "expense" }.sumOf { it.amount }
    val prevIn = prev.filter { it.type == "income" }.sumOf { it.amount }

    // Drives `ByCategoryCard`'s `breakdownIncome` flag. It has no key, so it keeps its value
    // across period changes while the screen stays composed.
    var byCategoryExpanded by remember { mutableStateOf(false) }
    // Title and ranked items shown in the "See all" sheet; null while it's closed.
    var seeAllRanks by remember { mutableStateOf<Pair<String, List<RankItem>>?>(null) }

    // Shared by the category, places and account cards and by the sheet, so drilling in from any
    // of them also clears an open sheet.
    val openGroup = { g: AnalyticsGroup ->
        seeAllRanks = null // close sheet when drilling into a group
        viewModel.openAnalyticsGroup(g)
    }

    // Opens the sheet by storing the title and ranks; `onDismiss` below sets it back to null.
    val seeAll = { title: String, ranks: List<RankItem> ->
        seeAllRanks = title to ranks
    }

    // Section builders — order determines layout. On wide screens the small
    // cards are packed into two columns (round-robin); on narrow screens the
    // same sections stack in a single LazyColumn (lazy so the long detail
    // lists don't all compose up front).
    val periodSection: @Composable () -> Unit = {
        PeriodPicker(
            kind = periodType,
            label = period.label,
            canGoForward = if (periodType == AnalyticsPeriod.CUSTOM) {
                // For a custom range, moving forward is allowed only while its `second` value lies
                // before the current time.
                custom.second < nowMillis()
            } else {
                // For other kinds, forward is allowed only while the offset is above zero, so
                // offset 0 cannot advance.
                offset > 0
            },
            custom = custom,
            onKind = viewModel::setAnalyticsPeriod,
            onShift = viewModel::shiftAnalytics,
            onCustom = viewModel::setAnalyticsCustomRange,
        )
    }
    // Receives both current and previous totals so the cards can compare the two periods.
    val summarySection: @Composable () -> Unit = {
        SummaryCards(
            periodKind = periodType,
            period = period,
            currency = currency,
            totalIncome = totalIn,
            totalExpense = totalOut,
            prevIncome = prevIn,
            prevExpense = prevOut,
        )
    }
    // Gets all in-period transactions as well as just the expenses, plus the previous expense
    // total.
    val quickStatsSection: @Composable () -> Unit = {
        AnalyticsQuickStats(
            period = period,
            periodTx = inRange,
            expenses = outgoing,
            totalExpense = totalOut,
            prevExpense = prevOut,
            money = formatter,
            onOpenTransaction = { viewModel.openTransaction(it) },
        )
    }
    val byCategorySection: @Composable () -> Unit = {
        ByCategoryCard(
            breakdownIncome = byCategoryExpanded,
            onBreakdownChange = { byCategoryExpanded = it },
            expenses = outgoing,
            incomes = incoming,
            totalExpense = totalOut,
            totalIncome = totalIn,
            period = period,
            currency = currency,
            money = formatter,
            onOpen = openGroup,
            onSeeAll = seeAll,
        )
    }
    // The previous period's expenses are filtered again here, so the running total can be drawn
    // against them.
    val runningTotalSection: @Composable () -> Unit = {
        RunningTotalCard(
            periodKind = periodType,
            period = period,
            expenses = outgoing,
            prevExpenses = prev.filter { it.type == "expense" },
            money = formatter,
        )
    }
    val dailySpendSection: @Composable () -> Unit = {
        SpendingBarsCard(period = period, expenses = outgoing, money = formatter)
    }
    // Day grid — only added for MONTH periods that have spending.
    val heatmapSection: @Composable () -> Unit = {
        SpendingHeatmapCard(period = period, expenses = outgoing, money = formatter)
    }
    val dayOfWeekSection: @Composable () -> Unit = {
        DayOfWeekCard(period = period, expenses = outgoing, money = formatter)
    }
    val topPlacesSection: @Composable () -> Unit = {
        TopPlacesCard(
            expenses = outgoing,
            totalExpense = totalOut,
            currency = currency,
            onOpen = openGroup,
            onSeeAll = seeAll,
        )
    }
    val byAccountSection: @Composable () -> Unit = {
        ByAccountCard(
            expenses = outgoing,
            totalExpense = totalOut,
            currency = currency,
            onOpen = openGroup,
        )
    }
    // Always shown, after the other sections.
    val incomeExpenseSection: @Composable () -> Unit = {
        IncomeVsExpenseCard(
            periodKind = periodType,
            period = period,
            transactions = allTransactions,
            money = formatter,
        )
    }

    // Kept apart from `sections` so the wide layout can draw them full width above the columns.
    val headerSections = listOf(periodSection, summarySection)
    // With spending in a MONTH period this lists nine sections. With no expenses it lists only
    // quick stats, categories and income-versus-expense, three in all.
    val sections = buildList<@Composable () -> Unit> {
        add(quickStatsSection)
        add(byCategorySection)
        // Cards that only chart spending are left out when the period has no expenses.
        if (outgoing.isNotEmpty()) {
            add(runningTotalSection)
            add(dailySpendSection)
            if (periodType == AnalyticsPeriod.MONTH) add(heatmapSection)
            add(dayOfWeekSection)
            add(topPlacesSection)
            add(byAccountSection)
        }
        add(incomeExpenseSection)
    }

    Column(Modifier.fillMaxSize()) {
        PaisaTopBar("Analytics")
        // The empty state depends on there being no transactions at all. A period with no
        // transactions still shows its cards with zero totals.
        if (allTransactions.isEmpty()) {
            // Empty state — no period bar either; just a friendly prompt.
            Box(
                Modifier.fillMaxSize().padding(MaterialTheme.spacing.medium),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    title = "No analytics yet",
                    subtitle = "Add a few transactions to see spending insights",
                )
            }
            // This `return` leaves `AnalysisScreen` itself, because `Column`'s content lambda is
            // inline.
            return
        } else {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Two columns only once there's room for both at a readable width.
                val columns = if (maxWidth >= 760.dp) 2 else 1
                if (columns == 1) {
                    // Narrow: single column, lazily list every section so long
                    // detail lists aren't composed up front.
                    val listState = rememberLazyListState()
                    // Each section becomes its own item, so header and body cards scroll together
                    // and are composed only when they come into view.
                    LazyColumn(
                        state = listState,
                        // contentPadding (not modifier .padding) so the last card
                        // can scroll clear of the floating bottom bar / inset.
                        contentPadding = PaddingValues(
                            start = MaterialTheme.spacing.medium,
                            end = MaterialTheme.spacing.medium,
                            bottom = MaterialTheme.spacing.extraLarge +
                                LocalFloatingNavInset.current,
                        ),
                        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        (headerSections + sections).forEach { section ->
                            item { section() }
                        }
                    }
                    // Drawn over the list at the end edge of the `BoxWithConstraints` and driven
                    // by the same list state.
                    VerticalScrollbarFor(listState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                } else {
                    // Wide: header sections on top, the rest dealt round-robin
                    // into equal columns.
                    val columnsScroll = rememberScrollState()
                    // The whole two-column block scrolls as one. Its bottom padding is
                    // `extraLarge` only.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(columnsScroll)
                            .padding(horizontal = MaterialTheme.spacing.medium)
                            .padding(bottom = MaterialTheme.spacing.extraLarge),
                        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                    ) {
                        // Each header section takes the full width before the split.
                        headerSections.forEach { it() }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The weight of 1f per column gives each column an equal share of the
                            // row's width.
                            repeat(columns) { col ->
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                                ) {
                                    // Sections are dealt by index modulo column count. With nine
                                    // sections, column 0 gets indices 0, 2, 4, 6 and 8 (quick
                                    // stats, running total, heatmap, places,
                                    // income-versus-expense), and column 1 gets 1, 3, 5 and 7.
                                    sections.filterIndexed { index, _ -> index % columns == col }
                                        .forEach { it() }
                                }
                            }
                        }
                    }
                    // Tied to `columnsScroll`, so it tracks the scroll of the whole two-column
                    // block.
                    VerticalScrollbarFor(columnsScroll, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                }
            }
        }
    }

    // "See all" sheet for the chosen ranking.
    seeAllRanks?.let { (title, ranks) ->
        SeeAllSheet(
            title = title,
            ranks = ranks,
            periodLabel = period.label,
            currency = currency,
            onDismiss = { seeAllRanks = null },
            onOpen = openGroup,
        )
    }
}
