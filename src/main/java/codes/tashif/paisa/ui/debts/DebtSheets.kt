/*
 * Compose sheets and dialogs for the debts screens: a colour for a signed balance, a person's
 * header bar, a rename dialog, and two bottom sheets for adding an entry or a new person. Both
 * sheets use the private DebtSheet frame (title, hint, then content) and end in a full-width
 * SheetButton whose enabled flag carries each form's validation. Amounts are typed through
 * AmountField, which only lets parseable text in. Form state lives in remembered fields local to
 * each composable, so it resets when the sheet leaves composition. AddDebtEntrySheet hands its
 * result to the caller, while AddDebtPersonSheet writes straight to the DebtsViewModel and then
 * dismisses itself.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.DebtPerson
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.CircleIconButton
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.format.DEBT_SETTLED
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/** Green when they owe you, red when you owe them, muted when settled. */
@Composable
fun balanceColor(balance: Double): Color = when {
    // A balance counts as settled only while it is strictly between -DEBT_SETTLED and
    // DEBT_SETTLED; a balance exactly on either bound already takes the green or red colour.
    balance >= DEBT_SETTLED -> incomeGreen
    balance <= -DEBT_SETTLED -> expenseRed
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** A person's ledger header: back, the name, rename and delete. */
@Composable
fun DebtPersonTopBar(name: String, onBack: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    DetailHeader(name, onBack) {
        CircleIconButton(Icons.Rounded.Edit, "Rename", onRename)
        CircleIconButton(Icons.Rounded.Delete, "Delete $name", onDelete)
    }
}

/**
 * The text starts from person.name only once, because remember has no key, so a different person
 * passed in while the dialog is open keeps the old text. Save is disabled while the text is blank
 * and passes it trimmed. Neither button closes the dialog itself, so closing after a save is left
 * to the caller.
 */
@Composable
fun RenameDebtPersonDialog(person: DebtPerson, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var name by remember { mutableStateOf(person.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name.trim()) }, enabled = name.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Rename") },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) },
    )
}

/** Adds one entry of a positive amount; the caller decides its direction. */
@Composable
fun AddDebtEntrySheet(title: String, hint: String, onDismiss: () -> Unit, onAdd: (Double, String) -> Unit) {
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // This is null for empty, unparseable, zero or negative text, so Add stays disabled until a
    // positive amount is typed; for example "0" and "-3" both give null.
    val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 }
    DebtSheet(title, hint, onDismiss) {
        AmountField(amountText) { amountText = it }
        OutlinedTextField(
            value = note, onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Note (optional)") },
            singleLine = true, shape = MaterialTheme.shapes.extraLarge,
        )
        // The !! holds because the button can only be clicked while amount is non-null. The note
        // is passed untrimmed and may be empty, and closing the sheet is left to the caller.
        SheetButton("Add", amount != null) { onAdd(amount!!, note) }
    }
}

/** New person, with an optional starting balance either way. */
@Composable
fun AddDebtPersonSheet(onDismiss: () -> Unit, viewModel: DebtsViewModel = koinViewModel()) {
    var name by remember { mutableStateOf("") }
    var owesYou by remember { mutableStateOf(true) }
    var amountText by remember { mutableStateOf("") }
    // An empty field counts as 0, which is what makes the starting balance optional.
    val amount = amountText.toDoubleOrNull() ?: 0.0
    DebtSheet("Add a person", "Someone you lend to or borrow from", onDismiss) {
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Name") },
            singleLine = true, shape = MaterialTheme.shapes.extraLarge,
        )
        PillTabs(listOf("They owe me" to true, "I owe them" to false), owesYou, { owesYou = it })
        AmountField(amountText, "Starting amount (optional)") { amountText = it }
        // This blocks a blank name and a negative typed amount such as "-5", which AmountField
        // lets through because it parses.
        SheetButton("Add", name.isNotBlank() && amount >= 0) {
            viewModel.addDebtPerson(name, if (owesYou) amount else -amount)
            onDismiss()
        }
    }
}

@Composable
private fun DebtSheet(title: String, hint: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // imePadding lifts the column above the on-screen keyboard, so the fields and button stay
    // reachable while typing.
    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(hint, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

@Composable
private fun AmountField(text: String, label: String = "Amount", onChange: (String) -> Unit) {
    OutlinedTextField(
        value = text,
        onValueChange = { v -> if (v.isEmpty() || v.toDoubleOrNull() != null) onChange(v) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = MaterialTheme.shapes.extraLarge,
    )
}

@Composable
private fun SheetButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.extraLarge,
    ) { Text(text) }
}
