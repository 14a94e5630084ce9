/*
 * Renders the debts tab by collecting the view model's people, open-person id and settings flows,
 * then showing either a plain list, a full-screen person detail, or a list beside a detail pane,
 * depending on window width. Selection lives in the view model: rows call openDebtPerson, the
 * detail's back actions call closeDebtPerson, and the screen finds the selected balance by
 * matching the open id against the collected list. A local flag shows the bill-split sheet, and
 * saving records the split before hiding the sheet.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.app.CenteredContent
import codes.tashif.paisa.ui.app.LocalWindowWidth
import codes.tashif.paisa.ui.app.PanePlaceholder
import codes.tashif.paisa.ui.app.WindowWidth
import codes.tashif.paisa.ui.app.ListPaneWidth
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.components.listPlacementSpring
import codes.tashif.paisa.ui.debts.split.SplitBillSheet
import codes.tashif.paisa.ui.format.debtTotals
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/** Debt tracker: what you lend and what you owe other people, optionally linked to a
 * transaction.
 */
@Composable
fun DebtsScreen(viewModel: DebtsViewModel = koinViewModel()) {
    val people by viewModel.debtPeople.collectAsState()
    val openId by viewModel.openDebtPersonId.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // Settings can be null until loaded, so the rupee sign is used until a currency arrives.
    val currency = settings?.currency ?: "₹"
    var showSplit by remember { mutableStateOf(false) }

    // Null when nothing is open or when the open id matches no listed person, for example after
    // that person is deleted, so the detail disappears without a separate check.
    val balance = people.firstOrNull { it.person.id == openId }

    // Defined once so both layouts render the same detail. It registers a back handler while
    // composed, so system back closes the person instead of leaving the tab. Entries come from
    // their own flow and follow the id held by the view model, not p.
    val detail: @Composable (DebtPersonBalance) -> Unit = { p ->
        PlatformBackHandler { viewModel.closeDebtPerson() }
        val entries by viewModel.openDebtEntries.collectAsState()
        DebtPersonScreen(
            balance = p,
            entries = entries,
            currency = currency,
            onBack = { viewModel.closeDebtPerson() },
            onAddEntry = { amount, note -> viewModel.addDebtEntry(p.person.id, amount, note) },
            onUpdateEntry = viewModel::updateDebtEntry,
            onDeleteEntry = { viewModel.deleteDebtEntry(it) },
            onOpenTransaction = viewModel::openLinkedTransaction,
            onSettle = { viewModel.settleDebt(p.person) },
            onRename = { name -> viewModel.renameDebtPerson(p.person, name) },
            onDelete = { viewModel.deleteDebtPerson(p.person) },
        )
    }

    // Two-pane master-detail at EXPANDED width: list on the left, the selected person's
    // history on the right. Narrower windows swap to the detail full-screen.
    val windowWidth = LocalWindowWidth.current
    val wide = windowWidth >= WindowWidth.EXPANDED
    // At wide widths the side-by-side pair IS the nav, so there's no point leaving the
    // detail pane blank waiting for a separate click: default-open the first person.
    // `autoOpened` only fires once so a deliberate close (or delete) doesn't
    // immediately re-select. The empty state covers "nobody owes anything yet".
    var autoOpened by remember { mutableStateOf(false) }
    // The keys re-run this effect only when the width class changes or the list flips between
    // empty and non-empty, not on every list update. For example, resizing from compact to
    // expanded with three people and none open opens the first person.
    LaunchedEffect(wide, people.isEmpty()) {
        if (wide && !autoOpened && openId == null && people.isNotEmpty()) {
            autoOpened = true
            viewModel.openDebtPerson(people.first().person.id)
        }
    }
    // In narrow windows the detail replaces the whole screen, and the early return skips both the
    // split sheet and the list.
    if (balance != null && !wide) {
        detail(balance)
        return
    }

    // Both dismissing and saving reset the flag, so the sheet never stays open after a save.
    if (showSplit) {
        SplitBillSheet(
            people = people,
            currency = currency,
            onDismiss = { showSplit = false },
            onSave = { shares, note, date ->
                viewModel.recordBillSplit(shares, note, date)
                showSplit = false
            },
        )
    }

    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // The list gets a fixed pane width only under the same condition that adds the detail pane
        // below. Otherwise it fills the window.
        Column(
            if (wide && people.isNotEmpty()) Modifier.width(ListPaneWidth).fillMaxHeight() else Modifier.fillMaxSize(),
        ) {
            PaisaTopBar(
                title = "Debts",
                actions = {
                    TextButton(onClick = { showSplit = true }) { Text("Split a bill") }
                },
            )
        if (people.isEmpty()) {
            EmptyState(
                "Nobody owes anything",
                "Add someone with +, use Split a bill, or turn on \"Split with others\" on a transaction",
            )
        } else {
            // The totals come from the same people list as the rows, so the card always matches
            // what is listed.
            val (owed, owing) = debtTotals(people)
            // The bottom padding adds three extra-large spacings plus the floating nav inset, so
            // the last row can scroll clear of the navigation that floats over the content.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    end = MaterialTheme.spacing.medium,
                    bottom = MaterialTheme.spacing.extraLarge * 3 + LocalFloatingNavInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                item {
                    DebtTotalsCard(currency, owed, owing)
                    Spacer(Modifier.height(MaterialTheme.spacing.medium))
                }
                // Keying rows by person id lets animateItem animate a moved row rather than
                // rebinding rows by position. The index and people.size are passed through to each
                // row.
                itemsIndexed(people, key = { _, p -> p.person.id }) { index, p ->
                    val selected = wide && p.person.id == openId
                    Box(Modifier.animateItem(placementSpec = listPlacementSpring())) {
                        DebtPersonRow(
                            entry = p,
                            currency = currency,
                            index = index,
                            count = people.size,
                            selected = selected,
                            onClick = { viewModel.openDebtPerson(p.person.id) },
                        )
                    }
                }
            }
        }
        }

        // This matches the list-width condition. With no people, the empty state fills the window
        // and neither a divider nor a placeholder appears.
        if (wide && people.isNotEmpty()) {
            VerticalDivider()
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // A wide window with nothing open, such as after a deliberate close, shows the
                // placeholder, because autoOpened stops the first person from reopening.
                if (balance != null) {
                    CenteredContent { detail(balance) }
                } else {
                    PanePlaceholder("Debts", "Pick someone to see what you owe each other")
                }
            }
        }
    }
}
