/*
 * Shows the user's accounts as cards next to the transactions of one account, choosing the layout
 * from the available width. AccountCardsView measures the space: at 760dp or wider it uses a card
 * grid where a click selects a card, and AccountTransactions lists that card's transactions;
 * narrower it uses a carousel whose current item drives the list below it. Both layouts look up
 * transactions in transactionsByAccount by account id and emit one header item plus one group item
 * per day. onOpenActions is passed to every card as its onEdit callback, and onOpenTransaction
 * receives the id of the tapped transaction.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.carousel.HorizontalMultiBrowseCarousel
import androidx.compose.material3.carousel.rememberCarouselState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.TransactionRow
import codes.tashif.paisa.ui.platform.VerticalScrollbarFor
import codes.tashif.paisa.ui.platform.handCursor
import codes.tashif.paisa.ui.theme.spacing

/**
 * Entry point for the accounts screen; it decides only the layout, and both branches receive the
 * same data and callbacks.
 */
@Composable
fun AccountCardsView(
    accounts: List<Account>,
    transactionsByAccount: Map<Int, List<TransactionWithDetails>>,
    currency: String,
    onOpenActions: (Account) -> Unit,
    onOpenTransaction: (Int) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, an 800dp-wide window shows the grid and a 400dp one shows the carousel.
        // Crossing the threshold swaps composables, so the grid's remembered selection is dropped
        // and starts again from the first account.
        if (maxWidth >= 760.dp) {
            AccountCardsWide(accounts, transactionsByAccount, currency, onOpenActions, onOpenTransaction)
        } else {
            AccountCarousel(accounts, transactionsByAccount, currency, onOpenActions, onOpenTransaction)
        }
    }
}

/** Wide layouts: a card grid on the left, the selected account's transactions on the right. */
@Composable
private fun AccountCardsWide(
    accounts: List<Account>,
    transactionsByAccount: Map<Int, List<TransactionWithDetails>>,
    currency: String,
    onOpenActions: (Account) -> Unit,
    onOpenTransaction: (Int) -> Unit,
) {
    // Seeded once with the first account's id, or null when the list is empty. remember has no
    // key, so later changes to accounts do not reset it.
    var selectedId by remember { mutableStateOf(accounts.firstOrNull()?.id) }
    // If the selected id is no longer in the list, for example because the account was deleted,
    // this falls back to the first account without writing to selectedId. It is null only when
    // accounts is empty.
    val account = accounts.firstOrNull { it.id == selectedId } ?: accounts.firstOrNull()
    // Created here rather than left as the grid's default so that the scrollbar below can read the
    // same scroll position.
    val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With weights 1.2 and 1, the grid gets 1.2/2.2 (about 55%) of the width and the
        // transaction pane gets the rest.
        Box(Modifier.weight(1.2f).fillMaxHeight()) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(250.dp),
                state = gridState,
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    top = MaterialTheme.spacing.small,
                    end = MaterialTheme.spacing.small,
                    bottom = MaterialTheme.spacing.extraLarge + LocalFloatingNavInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by account id so that cards keep their identity when the list
                // reorders. Ids must be unique, because lazy layouts reject duplicate keys.
                itemsIndexed(accounts, key = { _, a -> a.id }) { index, a ->
                    AccountCarouselItem(
                        account = a,
                        currency = currency,
                        index = index,
                        onEdit = remember(onOpenActions, a) { { onOpenActions(a) } },
                        // Clipped to the card shape; the selected card gets a primary border.
                        modifier = Modifier
                            .height(180.dp)
                            .clip(MaterialTheme.shapes.extraLarge)
                            .then(if (a.id == account?.id) Modifier.border(
                                3.dp,
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.shapes.extraLarge,
                            ) else Modifier)
                            .clickable(onClick = remember(a) { { selectedId = a.id } })
                            .handCursor(),
                    )
                }
            }
            // Overlaid on the right edge of the grid's box and driven by gridState, so it moves
            // with the grid.
            VerticalScrollbarFor(gridState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }

        // Right pane. It reads the same resolved account that decides which card gets the border.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            AccountTransactions(account, transactionsByAccount, currency, onOpenTransaction)
        }
    }
}

/**
 * Title plus day-grouped transactions for one account. A null account gives the generic title and
 * the empty state.
 */
@Composable
private fun AccountTransactions(
    account: Account?,
    transactionsByAccount: Map<Int, List<TransactionWithDetails>>,
    currency: String,
    onOpenTransaction: (Int) -> Unit,
) {
    // Both a null account and an id with no map entry become an empty list, which routes to the
    // empty state below.
    val transactions = account?.let { transactionsByAccount[it.id] } ?: emptyList()
    Text(
        text = account?.let { "${it.name} · Transactions" } ?: "Transactions",
        modifier = Modifier.padding(
            horizontal = MaterialTheme.spacing.medium,
            vertical = MaterialTheme.spacing.extraSmall,
        ),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
    if (transactions.isEmpty()) {
        codes.tashif.paisa.ui.components.EmptyState(
            "Nothing here yet",
            "Transactions for this account will appear here",
        )
    } else {
        // This state exists only while the list is non-empty. After the account's transactions
        // empty out, the scroll position starts fresh.
        val txState = androidx.compose.foundation.lazy.rememberLazyListState()
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                state = txState,
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    end = MaterialTheme.spacing.medium,
                    bottom = MaterialTheme.spacing.extraLarge + LocalFloatingNavInset.current,
                ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    MaterialTheme.spacing.smaller,
                ),
            ) {
                // The day key is the first ten characters of transactionDate, or the whole string
                // if it is shorter. groupBy keeps the order in which each day first appears, and
                // all of that day's transactions are merged into that one group even if they were
                // not adjacent. Because the days are unique, the "h" and "g" keys never collide.
                transactions.groupBy { it.transactionDate.take(10) }.forEach { (day, dayTxs) ->
                    item(key = "h$day") {
                        // The header shows that day's net, computed by dayNet from only that day's
                        // transactions.
                        codes.tashif.paisa.ui.home.DayHeader(day, currency, codes.tashif.paisa.ui.home.dayNet(dayTxs))
                    }
                    // A whole day is a single lazy item. TransactionGroup calls the lambda for
                    // each transaction along with its position, which TransactionRow uses for its
                    // appearance.
                    item(key = "g$day") {
                        codes.tashif.paisa.ui.components.TransactionGroup(dayTxs) { tx, pos ->
                            TransactionRow(
                                tx = tx,
                                currency = currency,
                                position = pos,
                                onClick = remember(onOpenTransaction, tx) { { onOpenTransaction(tx.id) } },
                            )
                        }
                    }
                }
            }
            // Same overlay pattern as the grid's scrollbar, here tied to txState.
            VerticalScrollbarFor(txState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Narrow layouts: a multi-browse carousel of account cards; below, the transactions for
 * the current card.
 */
@Composable
private fun AccountCarousel(
    accounts: List<Account>,
    transactionsByAccount: Map<Int, List<TransactionWithDetails>>,
    currency: String,
    onOpenActions: (Account) -> Unit,
    onOpenTransaction: (Int) -> Unit,
) {
    // The item count is a lambda, so the carousel reads the current accounts.size rather than the
    // size from when the state was created.
    val carouselState = rememberCarouselState(itemCount = { accounts.size })
    // getOrNull gives null when accounts is empty or currentItem points past a list that has
    // shrunk. That null leads to the generic title and the empty state.
    val focused = accounts.getOrNull(carouselState.currentItem)
    // Recomputed on each recomposition, so swiping to another card swaps the list below.
    val transactions = focused?.let { transactionsByAccount[it.id] } ?: emptyList()

    Column(Modifier.fillMaxSize()) {
        // The carousel lays items out around the 280dp preferred width, shrinking the neighbouring
        // items in multi-browse style.
        HorizontalMultiBrowseCarousel(
            state = carouselState,
            preferredItemWidth = 280.dp,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(top = MaterialTheme.spacing.small, bottom = MaterialTheme.spacing.small),
            contentPadding = PaddingValues(horizontal = 16.dp),
            itemSpacing = 8.dp,
        ) { index ->
            val account = accounts[index]
            // Narrow cards are 205dp tall versus 180dp in the grid. maskClip clips each card to
            // the shape through the carousel's item mask.
            AccountCarouselItem(
                account = account,
                currency = currency,
                index = index,
                onEdit = remember(onOpenActions, account) { { onOpenActions(account) } },
                modifier = Modifier.height(205.dp).maskClip(MaterialTheme.shapes.extraLarge),
            )
        }

        Text(
            text = focused?.let { "${it.name} · Transactions" } ?: "Transactions",
            modifier = Modifier.padding(
                horizontal = MaterialTheme.spacing.medium,
                vertical = MaterialTheme.spacing.extraSmall,
            ),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Same empty-state fallback as AccountTransactions: no focused account or no transactions.
        if (transactions.isEmpty()) {
            codes.tashif.paisa.ui.components.EmptyState(
                "Nothing here yet",
                "Transactions for this account will appear here",
            )
        } else {
            // Uses the default list state and draws no scrollbar, unlike the wide layout.
            LazyColumn(
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    end = MaterialTheme.spacing.medium,
                    bottom = MaterialTheme.spacing.extraLarge + LocalFloatingNavInset.current,
                ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    MaterialTheme.spacing.smaller,
                ),
            ) {
                // Same day grouping and keys as in AccountTransactions, so the list items match
                // between the two layouts.
                transactions.groupBy { it.transactionDate.take(10) }.forEach { (day, dayTxs) ->
                    item(key = "h$day") {
                        codes.tashif.paisa.ui.home.DayHeader(day, currency, codes.tashif.paisa.ui.home.dayNet(dayTxs))
                    }
                    item(key = "g$day") {
                        codes.tashif.paisa.ui.components.TransactionGroup(dayTxs) { tx, pos ->
                            TransactionRow(
                                tx = tx,
                                currency = currency,
                                position = pos,
                                onClick = remember(onOpenTransaction, tx) { { onOpenTransaction(tx.id) } },
                            )
                        }
                    }
                }
            }
        }
    }
}
