/*
 * Shows a bottom sheet that edits one DebtEntry and returns its result only through callbacks. The
 * entry's signed amount is split into an unsigned amount text and a side flag, and both are edited
 * separately with the note and date. On save they are recombined into a signed delta. Delete calls
 * onDelete directly, with no validation.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.DebtEntry
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.debts.split.plain
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.abs

/** Sheet to edit an existing entry: corrected amount, side, note and date, or delete. */
@Composable
fun EditDebtEntrySheet(
    entry: DebtEntry,
    onDismiss: () -> Unit,
    onSave: (newDelta: Double, note: String?, entryDate: String) -> Unit,
    onDelete: () -> Unit,
) {
    // Holds the unsigned magnitude as text. For example, an entry of -250 starts with the text
    // plain(250) and with isPositive set to false.
    var amountText by remember { mutableStateOf(plain(abs(entry.amount))) }
    // A zero amount counts as positive, so it opens on "They owe me".
    var isPositive by remember { mutableStateOf(entry.amount >= 0) }
    var note by remember { mutableStateOf(entry.note) }
    var entryDate by remember { mutableStateOf(entry.entryDate) }

    // This is recomputed on every recomposition. Empty text, "0" and any negative value all
    // disable saving.
    val magnitude = amountText.toDoubleOrNull()
    val canSave = magnitude != null && magnitude > 0

    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("Edit entry", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

            // Each tab label is paired with its boolean side, and selecting a tab just flips
            // isPositive.
            PillTabs(listOf("They owe me" to true, "I owe them" to false), isPositive, { isPositive = it })

            // The filter keeps only text that is empty or parses as a Double. Empty text stays
            // allowed so the field can be cleared. Text like "-5" also parses, but it then fails
            // the magnitude > 0 check.
            OutlinedTextField(
                value = amountText,
                onValueChange = { v -> if (v.isEmpty() || v.toDoubleOrNull() != null) amountText = v },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = MaterialTheme.shapes.extraLarge,
            )
            OutlinedTextField(
                value = note, onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Note (optional)") },
                singleLine = true, shape = MaterialTheme.shapes.extraLarge,
            )
            // The picked date string goes to onSave unchanged.
            DebtDateButton(entryDate, { entryDate = it })

            Button(
                onClick = {
                    if (magnitude != null && magnitude > 0) {
                        onSave(if (isPositive) magnitude else -magnitude, note, entryDate)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canSave,
                shape = MaterialTheme.shapes.extraLarge,
            ) { Text("Save changes") }

            // Any edits not yet saved in this sheet are discarded when deleting.
            TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Text("Delete entry")
            }
        }
    }
}
