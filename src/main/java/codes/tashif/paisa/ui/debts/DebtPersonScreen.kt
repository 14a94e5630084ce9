/*
 * Renders one debt person's detail screen in Compose: a scrolling list with the net balance, its
 * caption and the entry history, plus an action toolbar floating over the bottom. All data arrives
 * through parameters, and every change leaves through the callbacks. The only state held here is
 * which sheet or dialog is open and which entry is being edited. Toolbar buttons and row clicks
 * set that state, and the state decides which sheets and dialogs are drawn after the Box. Each
 * confirm calls its callback and then clears the state, while each dismiss only clears it. A
 * positive balance means the person owes you; a negative one means you owe them.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.DebtEntry
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.listPlacementSpring
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * One person's ledger: the net they stand at, the history, and the full person-level
 * actions — both directions, settle up, rename, delete.
 */
@Composable
fun DebtPersonScreen(
    balance: DebtPersonBalance,
    entries: List<DebtEntry>,
    currency: String,
    onBack: () -> Unit,
    onAddEntry: (amount: Double, note: String) -> Unit,
    /** Edit a manual adjustment entry. ([id], [amount], [note], [dateIso]). */
    onUpdateEntry: (id: Int, amount: Double, note: String, dateIso: String) -> Unit,
    onDeleteEntry: (id: Int) -> Unit,
    onOpenTransaction: (transactionId: String) -> Unit,
    onSettle: () -> Unit,
    onRename: (name: String) -> Unit,
    onDelete: () -> Unit,
) {
    val person = balance.person
    val haptics = rememberHaptics()
    // (true = they owe you, false = you owe them) - which add-entry sheet is open.
    var addSheet by remember { mutableStateOf<Boolean?>(null) }
    // Each flag shows its dialog while true. Confirm and dismiss both set it back to false.
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showSettle by remember { mutableStateOf(false) }
    // Editing a manual adjustment entry (date / amount / note / or delete).
    var editing by remember { mutableStateOf<DebtEntry?>(null) }
    val name = person.name

    // The Box lets the toolbar float over the list: it is aligned to BottomCenter inside this Box
    // instead of being laid out in the Column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DebtPersonTopBar(name, onBack, { showRename = true }, { showDelete = true })
            // The 120dp bottom padding plus the floating nav inset lets the last history rows
            // scroll clear of the toolbar and nav bar drawn on top of them.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    end = MaterialTheme.spacing.medium,
                    bottom = 120.dp + LocalFloatingNavInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
            item {
                // Only the magnitude is printed. Direction comes from balanceColor and the caption
                // below, so -12.5 shows as 12.5 under the "You owe" caption.
                Text(
                    formatMoney(currency, kotlin.math.abs(balance.balance)),
                    style = MaterialTheme.typography.displaySmall,
                    color = balanceColor(balance.balance),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    when {
                        // Half a cent is the tolerance here: 0.004 or -0.004 reads as even, while
                        // 0.005 already counts as owed. The same threshold decides whether the
                        // settle button appears.
                        balance.balance >= 0.005 -> "${person.name} owes you"
                        balance.balance <= -0.005 -> "You owe ${person.name}"
                        else -> "You're even"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.height(MaterialTheme.spacing.large))
                Text(
                    "History", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = MaterialTheme.spacing.smaller),
                )
                if (entries.isEmpty()) {
                    Text("Nothing yet", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Keys are entry ids, so ids must be unique within the list. Stable keys let
            // animateItem animate a row's placement when entries are added, removed or reordered.
            itemsIndexed(entries, key = { _, e -> e.id }) { index, entry ->
                Box(Modifier.animateItem(placementSpec = listPlacementSpring())) {
                    // Besides the entry, the row gets its index and the list size, plus one click
                    // handler.
                    DebtEntryRow(entry, currency, index, entries.size, {
                        haptics.click()
                        val txnId = entry.transactionSyncId
                        // Entries tied to a transaction open that transaction. Only entries
                        // without a transactionSyncId go into the edit sheet.
                        if (txnId != null) onOpenTransaction(txnId) else editing = entry
                    })
                }
            }
        }
        }
        // canSettle uses the same half-cent threshold as the caption, so the settle button appears
        // exactly when the caption is not "You're even".
        DebtActionsToolbar(
            canSettle = kotlin.math.abs(balance.balance) >= 0.005,
            onTheyOwe = { haptics.click(); addSheet = true },
            onIOwe = { haptics.click(); addSheet = false },
            onSettle = { haptics.click(); showSettle = true },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = MaterialTheme.spacing.medium + LocalFloatingNavInset.current),
        )
    }

    // A non-null addSheet shows the sheet, and null, its initial value, shows nothing. The amount
    // is signed here, so entering 50 under "You owe them" sends -50 to onAddEntry.
    addSheet?.let { owesYou ->
        AddDebtEntrySheet(
            title = if (owesYou) "$name owes you" else "You owe $name",
            hint = if (owesYou) "You lent money or paid for them" else "They paid you back, or you borrowed",
            onDismiss = { addSheet = null },
            onAdd = { amount, note ->
                // "They owe you" raises the balance; "You owe them" lowers it.
                haptics.confirm()
                onAddEntry(if (owesYou) amount else -amount, note)
                addSheet = null
            },
        )
    }

    // The sheet may return a null note, which is passed on as an empty string. The entry id comes
    // from the captured entry, not from the sheet.
    editing?.let { e ->
        EditDebtEntrySheet(
            entry = e,
            onDismiss = { editing = null },
            onSave = { amount, note, dateIso ->
                haptics.confirm()
                onUpdateEntry(e.id, amount, note.orEmpty(), dateIso)
                editing = null
            },
            onDelete = {
                haptics.reject()
                onDeleteEntry(e.id)
                editing = null
            },
        )
    }

    // The dialog only shows the unsigned balance as formatted text. onSettle takes no amount, so
    // the caller decides what settling records.
    if (showSettle) {
        SettleDebtDialog(
            name = name,
            amount = formatMoney(currency, kotlin.math.abs(balance.balance)),
            onDismiss = { showSettle = false },
            onConfirm = { onSettle(); showSettle = false },
        )
    }

    // Rename and delete each call their callback before closing the dialog.
    if (showRename) {
        RenameDebtPersonDialog(
            person = person,
            onDismiss = { showRename = false },
            onSave = { newName -> onRename(newName); showRename = false },
        )
    }
    if (showDelete) {
        DeleteDebtPersonDialog(
            name = name,
            onDismiss = { showDelete = false },
            onConfirm = { onDelete(); showDelete = false },
        )
    }
}

/**
 * Puts the two direction buttons in a floating toolbar and adds a settle button only when there is
 * a balance to settle.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun DebtActionsToolbar(
    canSettle: Boolean,
    onTheyOwe: () -> Unit,
    onIOwe: () -> Unit,
    onSettle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The two direction buttons, shared by both toolbar variants.
    val actions: @Composable RowScope.() -> Unit = {
        TextButton(onClick = onTheyOwe) { Text("They owe you") }
        TextButton(onClick = onIOwe) { Text("You owe them") }
    }
    // Two calls are needed because the floating action button slot is either filled or left out
    // entirely. With canSettle false, the toolbar carries just the direction buttons.
    if (canSettle) {
        HorizontalFloatingToolbar(
            expanded = true,
            floatingActionButton = {
                TooltipFab("Settle up") {
                    FloatingToolbarDefaults.VibrantFloatingActionButton(onClick = onSettle) { Icon(Icons.Filled.CheckCircle, "Settle up") }
                }
            },
            modifier = modifier,
            content = actions,
        )
    } else {
        HorizontalFloatingToolbar(expanded = true, modifier = modifier, content = actions)
    }
}

@Composable
private fun TooltipFab(label: String, content: @Composable () -> Unit) {
    // Wraps the button so its label shows as a plain tooltip above it. Each TooltipFab remembers
    // its own tooltip state.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) { content() }
}
