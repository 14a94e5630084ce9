/*
 * Shows a dialog for editing an account's name and passes the trimmed result to onConfirm. Neither
 * button closes the dialog itself apart from Cancel calling onDismiss, so the caller decides when
 * the dialog leaves composition after a save.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.haptics.rememberHaptics

/** Rename [account]; Save is enabled for a non-blank name that differs from the current one. */
@Composable
fun RenameAccountDialog(
    account: Account,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on account.id, so opening the dialog for a different account resets the field to that
    // account's name, while recompositions for the same id keep the text being edited.
    var name by remember(account.id) { mutableStateOf(account.name) }
    // The trimmed text is used both for the Save check and as the confirmed value. For example, "
    // Savings " against a current name of "Savings" trims to an equal string, so Save stays
    // disabled.
    val trimmed = name.trim()
    val haptics = rememberHaptics()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename account") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { haptics.confirm(); onConfirm(trimmed) },
                enabled = trimmed.isNotEmpty() && trimmed != account.name,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
