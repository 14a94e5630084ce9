package codes.tashif.paisa.ui.analytics

import androidx.compose.runtime.Composable
import codes.tashif.paisa.data.TransactionWithDetails

/**
 * Ranks the period's spending by the account that paid it.
 */
@Composable
fun ByAccountCard(
    expenses: List<TransactionWithDetails>,
    totalExpense: Double,
    currency: String,
    onOpen: (AnalyticsGroup) -> Unit,
) {
    // Ranks are rebuilt on every recomposition, since no remember caches them.
    val ranks = accountRanks(expenses, totalExpense)
    ChartCard("By account", "Which account paid") {
        RankList(ranks, currency, onOpen)
    }
}
