/*
 * Bottom sheet that splits a bill among people, keeping the typed amount, title, date, split plan
 * and chosen payer as local state. On every recomposition it resolves the payer against the plan
 * and computes one outcome from the parsed amount. That single outcome feeds the editor, the
 * preview and the save button, so all three show the same numbers. Saving hands the outcome's bill
 * entries, the title and the date to onSave.
 */
package codes.tashif.paisa.ui.debts.split

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.debts.DebtDateButton
import codes.tashif.paisa.ui.debts.nowEntryDate
import codes.tashif.paisa.ui.theme.spacing

/**
 * Splits a bill across several people without it becoming a transaction;
 * the accounts stay as they are.
 */
@Composable
fun SplitBillSheet(
    people: List<DebtPersonBalance>,
    currency: String,
    onDismiss: () -> Unit,
    onSave: (List<DebtShare>, String, String) -> Unit,
) {
    // Kept as text and parsed on each recomposition, so an empty field reaches computeBill as null
    // rather than zero.
    var amount by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    // remember runs nowEntryDate only on first composition, so the default date does not move
    // while the sheet stays open.
    var date by remember { mutableStateOf(nowEntryDate()) }
    // Starts as a default SplitPlan and is only ever replaced whole, through the editor's
    // onPlanChange.
    var plan by remember { mutableStateOf(SplitPlan()) }
    /** null = you paid. */
    var selectedKey by remember { mutableStateOf<String?>(null) }

    val paidBy = plan.people.firstOrNull { it.key == selectedKey }
    // For example, "12.5" is passed as 12.5 and "" as null, with paidBy null meaning the user
    // paid.
    val outcome = plan.computeBill(amount.toDoubleOrNull(), paidBy)

    AdaptiveSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(true)) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Split a bill", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "For a bill that isn't a transaction here. Your accounts stay as they are.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = amount,
                onValueChange = { if (it.isEmpty() || it.toDoubleOrNull() != null) amount = it },
                label = { Text("How much was it?") },
                prefix = { Text(currency) },
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("What was it for?") },
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
                modifier = Modifier.fillMaxWidth(),
            )
            DebtDateButton(date, onChange = { date = it })

            // The editor can overwrite the typed amount through onScannedTotal.
            SplitEditor(
                people = people,
                plan = plan,
                onPlanChange = { plan = it },
                outcome = outcome,
                currency = currency,
                onScannedTotal = { amount = plain(it) },
            )

            Text("Who paid", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
                // paidBy is null both after tapping this chip and when the stored key matches
                // nobody in the plan, so this chip is then shown as selected.
                FilterChip(
                    selected = paidBy == null,
                    onClick = { selectedKey = null },
                    label = { Text("I paid") },
                )
                // Chips come from the plan's people, not from the people parameter, so only people
                // in the split can be chosen as payer.
                plan.people.forEach { person ->
                    FilterChip(
                        selected = paidBy?.key == person.key,
                        onClick = { selectedKey = person.key },
                        label = { Text(person.name) },
                    )
                }
            }
            if (paidBy != null) {
                Text(
                    "Only your share is recorded. The others owe ${paidBy.name}, not you.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The preview receives the same payer as the save path, so what it shows matches what
            // gets saved.
            SplitPreview(outcome, currency, payer = paidBy)

            SplitSaveButton(
                outcome = outcome,
                onClick = { onSave(outcome.billEntries(paidBy), title, date) },
            )
        }
    }
}
