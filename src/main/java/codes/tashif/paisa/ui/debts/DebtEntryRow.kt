/*
 * Draws one debt ledger entry as a tappable row inside a grouped list. The sign of the entry's
 * amount sets the icon, the tint, the fallback label and the +/− prefix on the amount. Whether a
 * transaction is linked adds a small badge and changes the chevron's spoken label. The row's shape
 * comes from its index within the group's count. displayDate turns the stored timestamp into a
 * short readable date, falling back to the raw text.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs

import codes.tashif.paisa.data.DebtEntry
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/**
 * One entry inside a person's ledger, shaped by its position in a grouped list.
 * Tapping invokes [onClick].
 */
@Composable
fun DebtEntryRow(
    entry: DebtEntry,
    currency: String,
    index: Int,
    count: Int,
    onClick: () -> Unit
) {
    // amount >= 0 = they owe more (+, green); amount < 0 = they owe less (-, red).
    val owedToUser = entry.amount >= 0
    // A non-null sync id marks the entry as created from a transaction. That flag drives both the
    // "From transaction" badge and the chevron's accessibility label.
    val linked = entry.transactionSyncId != null
    // Passing onClick to Surface makes the whole row clickable. The shape is derived from index
    // and count, so callers must give this row's position among exactly count rows in its group.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = groupShape(groupPositionOf(index, count)),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        // The start padding is medium while the other sides are small, since the trailing chevron
        // icon supplies its own visual spacing at the end.
        Row(
            modifier = Modifier.padding(
                start = MaterialTheme.spacing.medium,
                top = MaterialTheme.spacing.small,
                end = MaterialTheme.spacing.small,
                bottom = MaterialTheme.spacing.small
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A zero amount counts as owedToUser, so it gets the green CallMade arrow and the
            // "They owe more" description.
            Icon(
                imageVector = if (owedToUser) Icons.AutoMirrored.Rounded.CallMade else Icons.AutoMirrored.Rounded.CallReceived,
                contentDescription = if (owedToUser) "They owe more" else "They owe less",
                modifier = Modifier.size(20.dp),
                tint = if (owedToUser) incomeGreen else expenseRed
            )
            Spacer(Modifier.width(MaterialTheme.spacing.small))
            // The weight gives this column all width left over after the icon, the amount and the
            // chevron. Long notes therefore shrink here instead of pushing the amount off the row.
            Column(Modifier.weight(1f)) {
                // A note that is empty or only whitespace is replaced by "Lent" for non-negative
                // amounts and "Paid back" for negative ones. Otherwise the note is clipped to one
                // line with an ellipsis.
                Text(
                    text = entry.note.ifBlank { if (owedToUser) "Lent" else "Paid back" },
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // If entryDate does not match the "yyyy-MM-dd'T'HH:mm:ss" pattern, the first
                    // 10 characters of the raw string are shown instead.
                    Text(
                        text = displayDate(entry.entryDate),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (linked) {
                        // The icon has a null content description because the "From transaction"
                        // text right after it already states the meaning.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ReceiptLong,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = MaterialTheme.spacing.small)
                                .size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "From transaction",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                }
            }
            // The sign is chosen here and only the absolute value goes to formatMoney. For
            // example, an amount of -250 renders as the minus character followed by
            // formatMoney(currency, 250).
            Text(
                text = (if (owedToUser) "+" else "\u2212") + formatMoney(currency, abs(entry.amount)),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = if (owedToUser) incomeGreen else expenseRed
            )
            // Only the label changes with linked. The tap still calls the same onClick, so the
            // caller decides whether to open the transaction or the entry editor.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = if (linked) "Open transaction" else "Edit entry",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** Renders an entry date as "d MMM yyyy", falling back to its first 10 characters when it can't be parsed. */
fun displayDate(iso: String): String =
    parseDate(iso, "yyyy-MM-dd'T'HH:mm:ss")?.let { formatDate(it, "d MMM yyyy") } ?: iso.take(10)
