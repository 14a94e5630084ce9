/*
 * Renders one account as a gradient card: a header row with the account type, name and an edit
 * button, then the subtitle, balance and optional credit limit pushed to the bottom. The card's
 * colours come from its position, cycling through three Material container roles so that
 * neighbouring cards differ. The card keeps no state of its own, and the edit button only forwards
 * taps to onEdit.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.spacing

@Composable
fun AccountCarouselItem(
    account: Account, currency: String, index: Int,
    onEdit: () -> Unit, modifier: Modifier = Modifier
) {
    val scheme = MaterialTheme.colorScheme
    // The remainder picks the colour pair. Index 4 gives 1, the secondary container, and index 6
    // gives 0, the primary. A negative index gives a negative remainder in Kotlin, so -1 falls to
    // the tertiary branch.
    val (container, onContainer) = when (index % 3) {
        0 -> scheme.primaryContainer to scheme.onPrimaryContainer
        1 -> scheme.secondaryContainer to scheme.onSecondaryContainer
        else -> scheme.tertiaryContainer to scheme.onTertiaryContainer
    }
    // The gradient runs from the full container colour to that colour at 78% alpha blended over
    // surfaceContainerHighest. The far end shifts toward the surface tone but stays opaque.
    val brush = Brush.linearGradient(
        listOf(container, container.copy(alpha = 0.78f).compositeOver(scheme.surfaceContainerHighest))
    )

    // Only the width is fixed here; the card's height comes from the caller's modifier or from its
    // content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(brush)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(MaterialTheme.spacing.medium)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the text column whatever width the 40dp button leaves, so a
                // long name is cut with an ellipsis instead of pushing the button out.
                Column(Modifier.weight(1f)) {
                    Text(
                        account.type.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = onContainer.copy(alpha = 0.8f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        account.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, color = onContainer,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onEdit, modifier = Modifier.size(40.dp)) {
                    Icon(
                        Icons.Rounded.Edit,
                        "Account actions",
                        tint = onContainer.copy(alpha = 0.9f)
                    )
                }
            }

            // This spacer takes up the leftover height and pushes the balance block to the bottom
            // edge. It only has an effect when the card is taller than its content.
            Spacer(Modifier.weight(1f))

            // Subtitle: bank name and masked last 4 digits
            val last4 = account.accountLast4
            // Missing parts are dropped before joining. A bank name with last four digits 1234
            // gives "Bank  ·  •••• 1234", digits alone give "•••• 1234", and if both are null the
            // subtitle is empty.
            val subtitle = listOfNotNull(
                account.bankName,
                last4?.let { "•••• $it" }
            ).joinToString("  ·  ")

            Text(
                subtitle,
                color = onContainer.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(MaterialTheme.spacing.extraSmall))

            Text(
                formatMoney(currency, account.currentBalance),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = onContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The limit line is shown only for accounts with a non-null creditLimit, formatted in
            // the same currency as the balance.
            account.creditLimit?.let {
                Text(
                    "Limit ${formatMoney(currency, it)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = onContainer.copy(alpha = 0.8f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
