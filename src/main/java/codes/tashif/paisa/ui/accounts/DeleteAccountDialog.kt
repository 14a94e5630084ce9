/*
 * Asks the user to confirm deleting one or more accounts. The single-account entry point wraps its
 * account in a one-element list and delegates to the list version. The wording depends on whether
 * exactly one account was passed. Confirm plays a reject haptic before calling onConfirm, while
 * Cancel and outside dismissal both call onDismiss.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.haptics.rememberHaptics

@Composable
fun DeleteAccountDialog(
    account: Account,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    DeleteAccountsDialog(
        accounts = listOf(account),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

@Composable
fun DeleteAccountsDialog(
    accounts: List<Account>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Only a size of exactly one takes the singular wording, so an empty list gets the plural
    // text, e.g. "Delete 0 accounts?".
    val singleAccount = accounts.size == 1
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    haptics.reject()
                    onConfirm()
                },
            ) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = {
            if (singleAccount) {
                // first() cannot throw here, because this branch runs only when the list holds one
                // account.
                Text("Delete ${accounts.first().name}?")
            } else {
                Text("Delete ${accounts.size} accounts?")
            }
        },
        text = {
            if (singleAccount) {
                Text(
                    "This permanently deletes the account and every " +
                        "transaction recorded against it. This cannot be undone.",
                )
            } else {
                // Names are joined with ", ", so two accounts read as "Savings, Cash".
                Text(
                    "This permanently deletes " +
                        "${accounts.joinToString(", ") { it.name }}, and every " +
                        "transaction recorded against them. This cannot be undone.",
                )
            }
        },
    )
}
