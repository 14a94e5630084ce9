/*
 * Renders the part of Add Transaction that links the entry to people, all driven by one
 * AddSplitState held by rememberAddSplitState. The toggle card writes state.on, and turning it on
 * reveals one of two layouts. An expense gets a split editor whose plan is computed against the
 * typed total on every recomposition, plus a preview and any problem message. A debit or credit
 * gets single-person fields bound to personId, newName and amountText. Edits go back through
 * callbacks into that same state object.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.components.SheetToggleCard
import codes.tashif.paisa.ui.debts.split.SplitEditor
import codes.tashif.paisa.ui.debts.split.SplitPreview
import codes.tashif.paisa.ui.debts.split.compute
import codes.tashif.paisa.ui.debts.split.splitProblemText
import codes.tashif.paisa.ui.theme.spacing

/**
 * remember returns the same AddSplitState while this call stays in the composition, so the
 * section's fields survive recomposition but start fresh if it leaves and re-enters.
 */
@Composable
fun rememberAddSplitState(): AddSplitState = remember { AddSplitState() }

/**
 * The person-linking section of Add Transaction: a toggle that reveals,
 * for an expense, the full split editor ([SplitEditor] + [SplitPreview]), or,
 * for a debit/credit, a single-person picker + amount pair.
 */
@Composable
fun AddTransactionSplitSection(
    state: AddSplitState,
    isExpense: Boolean,
    people: List<DebtPersonBalance>,
    amountText: String,
    currency: String,
    onScannedTotal: (Double) -> Unit = {},
) {
    Spacer(Modifier.height(MaterialTheme.spacing.small))
    SheetToggleCard(
        icon = Icons.Rounded.Handshake,
        title = personLinkTitle(isExpense),
        subtitle = personLinkSubtitle(isExpense),
        checked = state.on,
        onCheckedChange = {
            state.on = it
            // Default the single-person toggle to the amount and, when nobody is
            // chosen yet, the first person. Never for an expense: an expense
            // uses the split editor, not one person's debt.
            if (it && !isExpense) {
                // This only fills a blank, so an earlier choice is kept; with an empty people list
                // personId stays null.
                if (state.personId == null) state.personId = people.firstOrNull()?.person?.id
                // The amount is copied only while this field is empty, so later edits of the main
                // amount don't overwrite a value already here.
                if (state.amountText.isEmpty()) state.amountText = amountText
            }
        },
    )
    AnimatedVisibility(state.on) {
        Column(
            modifier = Modifier.padding(top = MaterialTheme.spacing.smaller),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (isExpense) {
                // The total is reparsed on each recomposition; empty or non-numeric text gives
                // null to compute. One outcome feeds the editor, the preview and the message, so
                // they always agree.
                val outcome = state.plan.compute(amountText.toDoubleOrNull())
                SplitEditor(
                    people = people,
                    plan = state.plan,
                    onPlanChange = { state.plan = it },
                    outcome = outcome,
                    currency = currency,
                    onScannedTotal = onScannedTotal,
                )
                SplitPreview(outcome, currency, modifier = Modifier.padding(top = MaterialTheme.spacing.small))
                // The problem text stays hidden while the plan has no people, even if the outcome
                // reports a problem.
                splitProblemText(outcome.problem)?.takeIf { state.plan.people.isNotEmpty() }?.let { msg ->
                    Text(
                        msg,
                        modifier = Modifier.padding(top = MaterialTheme.spacing.extraSmall),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // The amount here is the section's own amountText, seeded from the transaction
                // amount when the toggle was switched on.
                PersonLinkFields(
                    people = people,
                    selectedPersonId = state.personId,
                    onSelectPerson = { state.personId = it },
                    newName = state.newName,
                    onNewNameChange = { state.newName = it },
                    amountText = state.amountText,
                    onAmountChange = { state.amountText = it },
                    amountLabel = "Amount",
                )
            }
        }
    }
}
