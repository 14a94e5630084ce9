/*
 * Draws one account as a list row: icon, name with a Default tag, a subtitle, the balance, and
 * then a checkbox in selection mode or a drag handle otherwise. The parent owns the reorder state.
 * It passes in dragging and the live offset, and receives start, vertical-delta and end callbacks
 * from the handle. The offset is applied as a graphics-layer translation, so the row moves on
 * screen without changing the layout of its neighbours.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.components.AccountVisuals
import codes.tashif.paisa.ui.components.GroupPosition
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.spacing

/**
 * One account in the list view. Outside selection mode the handle at the end drags the row
 * ([offset] is its live vertical shift); in selection mode a checkbox takes its place.
 */
@Composable
fun AccountListRow(
    account: Account,
    currency: String,
    position: GroupPosition,
    selectionMode: Boolean,
    selected: Boolean,
    dragging: Boolean,
    offset: Float,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The drag gesture outlives recompositions, so it reads the latest callbacks through these.
    val dragStart by rememberUpdatedState(onDragStart)
    // pointerInput below restarts only when account.id changes. Without these holders, the gesture
    // would keep calling the callbacks from the first composition.
    val dragBy by rememberUpdatedState(onDrag)
    val dragEnd by rememberUpdatedState(onDragEnd)
    // The translation moves only the drawing, so the list keeps the row's slot while the parent
    // works out the new order.
    Surface(
        modifier = modifier.fillMaxWidth().graphicsLayer { translationY = offset },
        shape = groupShape(position),
        color = when {
            // Selection wins over dragging when both are set. Dragging also raises the row with a
            // 6 dp shadow.
            selected -> scheme.secondaryContainer
            dragging -> scheme.surfaceContainerHighest
            else -> scheme.surfaceContainerLow
        },
        shadowElevation = if (dragging) 6.dp else 0.dp,
    ) {
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = MaterialTheme.spacing.medium, vertical = MaterialTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the name next to it already says which
            // account this is.
            Icon(AccountVisuals.icon(account.type, account.icon), null, Modifier.size(24.dp), tint = scheme.primary)
            Spacer(Modifier.size(MaterialTheme.spacing.medium))
            Column(Modifier.weight(1f)) {
                Text(
                    if (account.isDefault) "${account.name} · Default" else account.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Missing parts are skipped. For example, type "Bank", no bank name and last4
                // "1234" give "Bank · •••• 1234".
                val subtitle = listOfNotNull(account.type, account.bankName, account.accountLast4?.let { "•••• $it" })
                    .joinToString(" · ")
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1)
            }
            Text(
                formatMoney(currency, account.currentBalance),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The checkbox calls onClick, so ticking it does the same as tapping the row.
            if (selectionMode) {
                Checkbox(checked = selected, onCheckedChange = { onClick() })
            } else {
                Icon(
                    Icons.Rounded.DragHandle,
                    contentDescription = "Reorder ${account.name}",
                    tint = scheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(start = MaterialTheme.spacing.small)
                        .pointerInput(account.id) {
                            // Cancel is reported as an end, so the parent always gets to settle
                            // the drag. Each move is consumed so nothing behind the handle also
                            // scrolls, and only its vertical part is passed on.
                            detectDragGestures(
                                onDragStart = { dragStart() },
                                onDragEnd = { dragEnd() },
                                onDragCancel = { dragEnd() },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dragBy(amount.y)
                                },
                            )
                        },
                )
            }
        }
    }
}
