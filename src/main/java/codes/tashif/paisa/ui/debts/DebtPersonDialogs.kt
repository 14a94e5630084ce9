/*
 * Two confirmation dialogs for a debt person: one to settle the balance and one to delete the
 * person. Each confirm button plays a haptic cue and then calls onConfirm, while Cancel or
 * dismissing outside calls onDismiss with no haptic. Neither dialog tracks its own visibility, so
 * showing and hiding are left to the caller.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import codes.tashif.paisa.ui.haptics.rememberHaptics

/**
 * The amount string is shown exactly as given, with no formatting here.
 */
@Composable
fun SettleDebtDialog(
    name: String,
    amount: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The confirm click lambda is remembered on haptics and onConfirm, so it is rebuilt only when
    // either changes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = remember(haptics, onConfirm) { { haptics.confirm(); onConfirm() } }) { Text("Settle") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Settle up with $name?") },
        text = { Text("Adds one entry for $amount so you're even. History stays.") },
    )
}

@Composable
fun DeleteDebtPersonDialog(
    name: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val haptics = rememberHaptics()
    // This uses the reject haptic instead of confirm, which sets deletion apart from settling.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = remember(haptics, onConfirm) { { haptics.reject(); onConfirm() } }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Delete $name?") },
        text = { Text("Removes this person permanently, even if unsettled.") },
    )
}
