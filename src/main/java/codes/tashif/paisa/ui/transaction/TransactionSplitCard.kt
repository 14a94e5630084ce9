/*
 * Renders a transaction's split or lent section and opens the matching editor.
 * TransactionSplitSection keeps a local editing flag; the empty-state toggle row and SplitCard's
 * Edit button both set it, and while it is true either EditSplitSheet (expenses) or
 * PersonLinkDialog (everything else) is shown. Both editors save through one shared callback that
 * plays a confirm haptic, hands a List<DebtShare> to onSave and clears the flag, while dismissing
 * clears it without saving. Removal skips the editor entirely and goes to onRemove after a reject
 * haptic. SplitCard holds no state and only reports taps.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.DebtEntryWithPerson
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.ui.components.SheetToggleCard
import codes.tashif.paisa.ui.debts.split.EditSplitSheet
import codes.tashif.paisa.ui.debts.split.SplitPerson
import codes.tashif.paisa.ui.debts.split.SplitPlan
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

import kotlin.math.abs

/**
 * The Split/Lent section of a transaction: a toggle row when no split exists,
 * otherwise a card listing who owes whom, plus the editor for the split.
 */
@Composable
fun TransactionSplitSection(
    split: List<DebtEntryWithPerson>,
    people: List<DebtPersonBalance>,
    total: Double,
    isExpense: Boolean,
    currency: String,
    onOpenPerson: (Int) -> Unit,
    onSave: (List<DebtShare>) -> Unit,
    onRemove: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Held with remember rather than rememberSaveable, so an open editor closes if this composable
    // leaves composition or the activity is recreated.
    var editing by remember { mutableStateOf(false) }

    // Empty state reads as a tappable toggle row; filled state shows the
    // full card with the per-person split.
    if (split.isEmpty()) {
        // Checked is always false here because this branch only runs with an empty split; tapping
        // opens the editor instead of flipping the switch, and the filled card appears only once
        // the parent passes back a non-empty split.
        SheetToggleCard(
            title = personLinkTitle(isExpense),
            subtitle = personLinkSubtitle(isExpense),
            checked = false,
            onCheckedChange = { editing = true },
            icon = Icons.Rounded.Handshake,
        )
    } else {
        // Remove is wrapped so the reject haptic plays before the parent's callback; it does not
        // touch the editing flag.
        SplitCard(
            split = split,
            currency = currency,
            onOpenPerson = onOpenPerson,
            onEdit = { editing = true },
            onRemove = {
                haptics.reject()
                onRemove()
            },
        )
    }
    if (editing) {
        // Shared by both editors so saving always gives the same feedback; onSave runs before the
        // editor closes.
        val onSaveShares: (List<DebtShare>) -> Unit = {
            haptics.confirm()
            onSave(it)
            editing = false
        }
        // Expenses get the multi-person sheet, while other transactions link to a single person
        // through the dialog.
        if (isExpense) {
            // Seed the multi-person editor with the row's existing split.
            val seedPlan = remember(split) {
                // Keyed on split so the seed is rebuilt only when the entries change, not on every
                // recomposition. Amounts are made positive because stored entries can be negative,
                // so an entry of -250 seeds a share of 250.
                SplitPlan.fromShares(
                    total = total,
                    shares = split.map { share ->
                        SplitPerson(share.entry.personId, share.personName) to
                            abs(share.entry.amount)
                    },
                )
            }
            EditSplitSheet(
                people = people,
                total = total,
                currency = currency,
                initialPlan = seedPlan,
                onDismiss = { editing = false },
                onSave = onSaveShares,
            )
        } else {
            // Only the first entry is edited here, and its absolute amount pre-fills the dialog;
            // with an empty split both initial values are null and the dialog starts blank. The
            // confirmed link is wrapped into a one-element share list so it can use the same save
            // path as the sheet.
            PersonLinkDialog(
                people = people,
                transactionAmount = total,
                isExpense = false,
                onDismiss = { editing = false },
                onConfirm = { link ->
                    onSaveShares(
                        listOf(
                            DebtShare(
                                link.personId,
                                link.newName,
                                link.amount,
                            ),
                        ),
                    )
                },
                initialPersonId = split.firstOrNull()?.entry?.personId,
                initialAmount = split.firstOrNull()?.entry?.let { abs(it.amount) },
            )
        }
    }
}

/**
 * One row per debt entry plus Edit and Remove buttons; every action is forwarded to the caller.
 */
@Composable
private fun SplitCard(
    split: List<DebtEntryWithPerson>,
    currency: String,
    onOpenPerson: (Int) -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Column(modifier = Modifier.padding(vertical = MaterialTheme.spacing.small)) {
            Text(
                text = "Split",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.medium),
            )
            // Rows follow the list's order, and the whole row is the tap target, opening the
            // person by their id.
            split.forEach { share ->
                val amount = share.entry.amount
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenPerson(share.entry.personId) }
                        .padding(
                            horizontal = MaterialTheme.spacing.medium,
                            vertical = MaterialTheme.spacing.smaller,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative, so it has no description; the trailing arrow carries the
                    // accessible label for the row.
                    Icon(
                        Icons.Rounded.Handshake,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(MaterialTheme.spacing.small))
                    // The sign chooses the wording: zero or positive reads "owes", negative reads
                    // "paid back". The figure beside it is always absolute, so -120 shows as "paid
                    // back" with 120.
                    Text(
                        text = share.personName + if (amount >= 0) " owes" else " paid back",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = formatMoney(currency, abs(amount)),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Icon(
                        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = "Open ${share.personName}",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Action row inset slightly from the card's edge.
            Row(
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.small),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
            ) {
                // These call straight back to the caller; haptics and opening the editor are
                // handled in TransactionSplitSection.
                TextButton(
                    onClick = onEdit,
                    content = { Text("Edit") },
                )
                TextButton(
                    onClick = onRemove,
                    content = { Text("Remove") },
                )
            }
        }
    }
}
