/*
 * Shows a dialog that replaces an account's current balance with a typed number. The field's text
 * is kept in Compose state and parsed by parseManualBalanceInput on every recomposition. That
 * parsed value decides the error flag, whether Update is enabled and what onSave receives.
 * ManualBalanceInputHint supplies the field's supporting text.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import kotlin.text.toDoubleOrNull

@Composable
fun UpdateBalanceDialog(
    account: Account,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit,
) {
    // Keyed on account.id, so typed text survives recomposition but restarts from that account's
    // balance when a different account is shown.
    var balanceText by remember(account.id) {
        mutableStateOf(manualBalanceInputText(account.currentBalance))
    }
    // Null here means the text is not a usable number, which disables Update.
    val parsedBalance = parseManualBalanceInput(balanceText)
    val haptics = rememberHaptics()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Update is enabled only for a valid value that differs from the stored balance: with a stored
    // 100.0, typing "100" parses to 100.0 and leaves it disabled. Update calls onSave but not
    // onDismiss, so closing the dialog after a save is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    haptics.confirm()
                    parsedBalance?.let(onSave)
                },
                enabled = parsedBalance != null && parsedBalance != account.currentBalance,
            ) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Update balance") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Set the current balance for ${account.name}. This won't add a transaction or change its opening balance.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A blank field or a lone minus sign is not marked as an error, so a user starting
                // a negative number sees no error state, while text such as "12a" is marked.
                OutlinedTextField(
                    value = balanceText,
                    onValueChange = { balanceText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Current balance") },
                    supportingText = { ManualBalanceInputHint() },
                    isError = balanceText.isNotBlank() &&
                        balanceText != "-" &&
                        parsedBalance == null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { keyboardController?.hide() },
                    ),
                    singleLine = true,
                )
            }
        },
    )
}

internal fun parseManualBalanceInput(value: String): Double? {
    return value.trim().toDoubleOrNull()?.takeIf { amount ->
        !amount.isNaN() && !amount.isInfinite()
    }
}

/** How to type the balance: digits with an optional minus sign for money owed. */
@Composable
fun ManualBalanceInputHint() {
    Text("A plain number, e.g. 12500.50; a minus sign for money owed")
}
