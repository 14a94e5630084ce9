/*
 * Builds the Compose dialog and validation for linking a transaction to a person's balance in
 * Debts. PersonLinkDialog keeps the selected person id, the new-name text and the amount text in
 * remembered state. It passes them down to PersonLinkFields, which sends each edit back through
 * its callbacks. On every recomposition the dialog runs personLinkOrNull over the current state,
 * and Save is enabled only when that yields a link. formatPlain supplies the starting amount text.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.theme.spacing

/**
 * The editable fields of a personal-ledger link.
 *
 * [selectedPersonId] refers to an existing person in [people]; null means a
 * brand-new person is being entered via [newName] instead.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PersonLinkFields(
    people: List<DebtPersonBalance>,
    selectedPersonId: Int?,
    onSelectPerson: (Int?) -> Unit,
    newName: String,
    onNewNameChange: (String) -> Unit,
    amountText: String,
    onAmountChange: (String) -> Unit,
    amountLabel: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
    ) {
        // People chips — omitted entirely when there are none yet.
        if (people.isNotEmpty()) {
            // FlowRow wraps the chips onto further lines when they do not fit across the dialog.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
            ) {
                // Selection is matched by person id, so at most one existing person's chip shows
                // as selected.
                people.forEach { balance ->
                    val person = balance.person
                    FilterChip(
                        selected = selectedPersonId == person.id,
                        onClick = { onSelectPerson(person.id) },
                        label = { Text(person.name) },
                        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    )
                }
                // This chip stands for the null id, so choosing it both deselects every existing
                // person and reveals the name field below.
                FilterChip(
                    selected = selectedPersonId == null,
                    onClick = { onSelectPerson(null) },
                    label = { Text("Someone else") },
                    leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
                )
            }
        }

        // The name field is only shown while a new person is being entered.
        if (selectedPersonId == null) {
            // With an empty people list no chips are drawn, and the dialog starts with a null id,
            // so this field is the only way to name someone.
            OutlinedTextField(
                value = newName,
                onValueChange = onNewNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
            )
        }
        // Edits that do not parse as a Double are dropped, so the field keeps its previous text.
        // For example, typing "a" after "12" leaves "12". Negative numbers still pass this filter;
        // personLinkOrNull rejects them later.
        OutlinedTextField(
            value = amountText,
            onValueChange = { text ->
                if (text.isEmpty() || text.toDoubleOrNull() != null) {
                    onAmountChange(text)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(amountLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
}

/**
 * Resolves editable [PersonLinkFields] state into a [PersonLink], or null
 * when it isn't valid yet (blank name with nothing selected, or a
 * non-positive/unparseable amount).
 */
fun personLinkOrNull(
    personId: Int?,
    newName: String,
    amountText: String,
): PersonLink? {
    // Zero, negative, empty or unparseable amounts all return null. For example, "0" and "-5" give
    // null, while "2.5" gives 2.5.
    val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
    // A name made only of spaces counts as no name.
    val newNameTrimmed = newName.trim().takeIf { it.isNotEmpty() }
    // A person must come from somewhere, either a selected id or a non-blank name.
    if (personId == null && newNameTrimmed == null) return null
    // The typed name is discarded whenever an existing person is selected, so text left over from
    // "Someone else" mode never reaches the link.
    return PersonLink(
        personId = personId,
        newName = if (personId == null) newNameTrimmed else null,
        amount = amount,
    )
}

/** Title copy for [PersonLinkDialog]. */
fun personLinkTitle(isExpense: Boolean): String =
    if (isExpense) "Split with others" else "Someone paid me back"

/**
 * The wording follows the same expense or repayment split as personLinkTitle.
 */
fun personLinkSubtitle(isExpense: Boolean): String =
    if (isExpense) "Adds each person's share to what they owe you in Debts"
    else "Lowers what they owe you in Debts, or adds to what you owe them"

/**
 * Modal dialog linking a transaction to a person in Debts: pick an existing
 * person or enter a new one, and the amount that applies to them.
 */
@Composable
fun PersonLinkDialog(
    people: List<DebtPersonBalance>,
    transactionAmount: Double,
    isExpense: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (PersonLink) -> Unit,
    initialPersonId: Int? = null,
    initialAmount: Double? = null,
) {
    // remember has no keys, so the initial values are read only on first composition. Later
    // changes to people or initialPersonId do not reset the selection. Without initialPersonId,
    // the first person is preselected, or null when the list is empty.
    val selectedPersonId = remember {
        mutableStateOf<Int?>(initialPersonId ?: people.firstOrNull()?.person?.id)
    }
    val newPersonName = remember { mutableStateOf("") }
    // Pre-filled with the initial amount, or the transaction's full amount.
    val amountText = remember {
        // For example, a transaction of 25.0 pre-fills "25", and one of 25.5 pre-fills "25.5".
        mutableStateOf(formatPlain(initialAmount ?: transactionAmount))
    }

    // Because this reads the state values, it is recomputed on each recomposition, so Save tracks
    // every keystroke.
    val link = personLinkOrNull(selectedPersonId.value, newPersonName.value, amountText.value)

    // Save is disabled while the link is null, and the null-safe call in its onClick only calls
    // onConfirm with a valid link.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { link?.let(onConfirm) },
                enabled = link != null,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        icon = { Icon(Icons.Filled.Person, contentDescription = null) },
        title = { Text(personLinkTitle(isExpense)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
                Text(
                    personLinkSubtitle(isExpense),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The amount label changes with isExpense, matching the title and subtitle.
                PersonLinkFields(
                    people = people,
                    selectedPersonId = selectedPersonId.value,
                    onSelectPerson = { selectedPersonId.value = it },
                    newName = newPersonName.value,
                    onNewNameChange = { newPersonName.value = it },
                    amountText = amountText.value,
                    onAmountChange = { amountText.value = it },
                    amountLabel = if (isExpense) "How much they owe" else "Amount",
                )
            }
        },
    )
}

/**
 * Whole values drop their trailing ".0" by going through Long. For example, 3.0 becomes "3", while
 * 3.25 stays "3.25".
 */
fun formatPlain(amount: Double): String =
    if (amount.rem(1.0) == 0.0) amount.toLong().toString() else amount.toString()
