package codes.tashif.paisa.ui.analytics

import androidx.compose.runtime.Composable
import codes.tashif.paisa.data.TransactionWithDetails

/** Top places by total spend, with a "see all" link when there are more than five. */
@Composable
fun TopPlacesCard(
    expenses: List<TransactionWithDetails>,
    totalExpense: Double,
    currency: String,
    onOpen: (AnalyticsGroup) -> Unit,
    onSeeAll: (String, List<RankItem>) -> Unit,
) {
    // Ranked from every expense, so the see-all callback gets the full list while the card shows
    // only five.
    val ranks = placeRanks(expenses, totalExpense)
    ChartCard(title = "Top places", subtitle = "Where the money went") {
        RankList(ranks.take(LEGEND_ROWS), currency, onOpen)
        // The link appears only when places exceed the five shown; exactly five shows none.
        if (ranks.size > LEGEND_ROWS) {
            SeeAllButton("See all ${ranks.size} places") { onSeeAll("Spending by place", ranks) }
        }
    }
}
