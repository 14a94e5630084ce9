/*
 * Shows a bottom sheet where a debt total is split between people. The sheet keeps an editable
 * SplitPlan in local state and recomputes a SplitOutcome from it on every recomposition. The
 * editor, preview and Save button all read that one outcome. Save hands the positive shares from
 * owedToMe to onSave, and SplitSaveButton blocks saving while the outcome reports a problem.
 */
package codes.tashif.paisa.ui.debts.split

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.spacing

/**
 * Sheet for (re)splitting a debt across people. [initialPlan] seeds the editor.
 */
@Composable
fun EditSplitSheet(
    people: List<DebtPersonBalance>,
    total: Double,
    currency: String,
    initialPlan: SplitPlan,
    onDismiss: () -> Unit,
    onSave: (List<DebtShare>) -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The remember call has no key, so initialPlan only seeds the first value; a different
    // initialPlan passed later does not replace the user's edits.
    var plan by remember { mutableStateOf(initialPlan) }
    // The outcome is not remembered, so every plan or total change produces a fresh result.
    val outcome = plan.compute(total)

    AdaptiveSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("Split with others", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("Total ${formatMoney(currency, total)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // This key-less lambda stays the same across recompositions because it only writes to
            // the delegated plan state.
            SplitEditor(people = people, plan = plan, onPlanChange = remember { { plan = it } }, outcome = outcome, currency = currency)
            SplitPreview(outcome = outcome, currency = currency)
            // Keying on outcome rebuilds the callback whenever the split changes; without that
            // key, Save would send shares from an earlier outcome.
            val save = remember(onSave, outcome) { { onSave(outcome.owedToMe()) } }
            SplitSaveButton(outcome = outcome, onClick = save)
        }
    }
}

@Composable
fun SplitSaveButton(outcome: SplitOutcome, onClick: () -> Unit) {
    // The explanation appears only when splitProblemText returns text for the current problem.
    splitProblemText(outcome.problem)?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // Save is enabled only when outcome.problem is null.
    Button(onClick = onClick, enabled = outcome.isValid(), modifier = Modifier.fillMaxWidth().height(52.dp), shape = MaterialTheme.shapes.extraLarge) {
        Text("Save")
    }
}
