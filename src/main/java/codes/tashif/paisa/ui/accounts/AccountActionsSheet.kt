/*
 * Shows an account's name above a grouped list of action rows inside an adaptive sheet. Each row
 * only forwards its click to the matching callback, and dismissing the sheet calls onDismiss.
 * actionCount must match the number of rows actually emitted, because every row's group position
 * is computed from its index and that count. The rows take indices 0, 1, optionally 2, and finally
 * actionCount - 1, so the indices stay gap-free.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.theme.spacing

/** Per-account actions, shown in an adaptive sheet. */
@Composable
fun AccountActionsSheet(
    account: Account,
    onDismiss: () -> Unit,
    onRename: () -> Unit,
    onUpdateBalance: () -> Unit,
    onSetDefault: () -> Unit,
    onDelete: () -> Unit,
) {
    // The default account has no "Set as default" row.
    val actionCount = if (account.isDefault) 3 else 4
    // The rows never call onDismiss themselves, so whether the sheet closes after an action is up
    // to the caller's callbacks.
    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier =
                Modifier
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.large),
        ) {
            // The header names the account, so it is clear which account the rows below act on.
            Text(
                text = account.name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier.padding(
                        start = MaterialTheme.spacing.small,
                        bottom = MaterialTheme.spacing.smaller,
                    ),
            )
            // Each row passes its own index and the shared actionCount to groupPositionOf, so
            // adding or removing a row means updating actionCount too.
            SettingsGroup {
                // Rename always sits at index 0, the first slot of the group.
                SettingsItem(
                    title = "Rename",
                    subtitle = null,
                    icon = Icons.Rounded.Edit,
                    position = groupPositionOf(0, actionCount),
                    onClick = onRename,
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // Update balance always takes index 1, whether the group has three rows or four.
                SettingsItem(
                    title = "Update balance",
                    subtitle = "Correct the current balance",
                    icon = Icons.Rounded.Payments,
                    position = groupPositionOf(1, actionCount),
                    onClick = onUpdateBalance,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                // This row is only emitted for non-default accounts, when actionCount is 4. Its
                // index 2 therefore always falls between Update balance (1) and Delete (3).
                if (!account.isDefault) {
                    SettingsItem(
                        title = "Set as default",
                        subtitle = "Preselected when adding transactions",
                        icon = Icons.Rounded.Star,
                        position = groupPositionOf(2, actionCount),
                        onClick = onSetDefault,
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                }
                // Delete always takes the last index. For a default account, actionCount is 3, so
                // Delete gets 2. Otherwise, actionCount is 4 and Delete gets 3.
                SettingsItem(
                    title = "Delete",
                    subtitle = "Removes the account and all its transactions",
                    icon = Icons.Rounded.Delete,
                    position = groupPositionOf(actionCount - 1, actionCount),
                    onClick = onDelete,
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}
