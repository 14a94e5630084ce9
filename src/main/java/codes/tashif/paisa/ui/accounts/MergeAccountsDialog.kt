package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * Pick the account to keep when merging duplicates. Every other account's transactions move
 * into it and its balance becomes the latest SMS-reported balance.
 */
@Composable
fun MergeAccountsDialog(
    accounts: List<Account>,
    currency: String,
    onDismiss: () -> Unit,
    onMerge: (Int) -> Unit,
) {
    // Default to an account with known last-4 digits, then to the highest balance.
    var keepId by remember {
        // Known last-4 digits rank first and the balance only breaks ties, so an account with last-4
        // and balance 500 outranks one without last-4 and any balance. An empty
        // list reaches accounts.first(), which throws, so at least one account is required.
        // Because remember has no keys, this default is picked once per dialog and does not follow
        // later changes to accounts.
        mutableIntStateOf((accounts.maxWithOrNull(compareBy<Account>({ it.accountLast4 != null }, { it.currentBalance })) ?: accounts.first()).id)
    }
    val haptics = rememberHaptics()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Merge accounts") },
        text = {
            Column {
                    Text(
                        "All transactions move into the account you keep. Its balance becomes " +
                            "the latest SMS-reported balance. The other accounts are deleted.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(MaterialTheme.spacing.small))
                    accounts.forEach { acc ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { if (keepId != acc.id) haptics.tick(); keepId = acc.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row and the radio button share one selection rule, and the
                            // haptic tick fires only when the selection actually changes, not on
                            // re-tapping the kept account.
                            RadioButton(
                                selected = keepId == acc.id,
                                onClick = { if (keepId != acc.id) haptics.tick(); keepId = acc.id },
                            )
                            Column {
                                Text(acc.name, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                                // listOfNotNull drops a missing bank name or last-4, so no empty
                                // separators appear, e.g. a null bankName yields "••1234 · "
                                // followed by the balance.
                                val sub = listOfNotNull(
                                    acc.bankName,
                                    acc.accountLast4?.let { "••$it" },
                                    formatMoney(currency, acc.currentBalance),
                                ).joinToString(" · ")
                                Text(sub, maxLines = 1, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
            }
        },
        confirmButton = {
            TextButton(onClick = { haptics.confirm(); onMerge(keepId) }) { Text("Merge") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
