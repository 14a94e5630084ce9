/*
 * Shows one filter chip per account in a wrapping row and checks the chip whose id equals
 * selectedAccountId. A null id, or one that matches no account, leaves every chip unchecked. A tap
 * only reports the account's id through onSelect, so the caller must pass the new id back in for
 * the check to move.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.theme.spacing

/** Chips for the accounts; the selected one is checked. */
@Composable
fun AccountPicker(
    accounts: List<Account>,
    selectedAccountId: Int?,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
    ) {
        accounts.forEach { account ->
            FilterChip(
                selected = account.id == selectedAccountId,
                onClick = { onSelect(account.id) },
                label = { Text(account.name) },
                leadingIcon = { Icon(AccountVisuals.icon(account.type, account.icon), null, Modifier.size(18.dp)) },
            )
        }
    }
}
