/*
 * Renders one transaction as a clickable card and hosts its right-click menu in the same Box. Two
 * remembered values drive the menu: the Box's measured height and the position of the last
 * secondary click, which the DropdownMenu combines to open at the pointer. Taps and long presses
 * pass through haptic wrappers before reaching the caller's callbacks. [checked] has three states:
 * null outside selection, false when selection is active but this row is unchecked, and true when
 * the row is checked.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Details
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.markdown.Markdown
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.handCursor
import codes.tashif.paisa.ui.platform.onSecondaryClick
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/**
 * A single transaction row: category badge, merchant, subtitle, and the amount. Colors income
 * green and expense red. [onDelete], when given, adds a Delete item to the row's right-click menu.
 *
 * [onLongClick] (long-press, or Select in the right-click menu) enters selection: with [checked]
 * true the card highlights and its avatar swaps for a check.
 */
@Composable
fun TransactionRow(
    tx: TransactionWithDetails,
    currency: String,
    balancesHidden: Boolean = false,
    selected: Boolean = false,
    onDelete: (() -> Unit)? = null,
    position: GroupPosition = GroupPosition.Single,
    checked: Boolean? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    // Position of the last secondary click; non-null while the context menu is open.
    var menuOffset by remember { mutableStateOf<DpOffset?>(null) }

    // Height of the row, used to lift the menu (anchored below the row) up to the click point.
    var rowHeight by remember { mutableStateOf(0.dp) }
    // Used to convert the pixel sizes and click positions reported by the modifiers into dp.
    val density = LocalDensity.current

    // Any type other than exactly "income" is shown as an expense, in red with the minus prefix.
    val isIncome = tx.type == "income"
    val amountColor = if (isIncome) incomeGreen else expenseRed
    val sign = if (isIncome) "+" else "−"
    // Any other source, such as "manual", gives null, and listOfNotNull then drops it from the
    // subtitle.
    val sourceLabel = when (tx.source) {
        "sms" -> "SMS"
        "statement" -> "Statement"
        else -> null
    }
    val haptics = rememberHaptics()
    // Keyed on density, so the same lambda is reused across recompositions until density changes;
    // at density 2.0 a 168 px height becomes 84.dp.
    val onSize = remember(density) {
        { size: IntSize -> rowHeight = density.run { size.height.toDp() } }
    }
    // Setting a non-null offset is what opens the menu below.
    val secondaryClick = remember(density) {
        { offset: Offset -> menuOffset = with(density) { DpOffset(offset.x.toDp(), offset.y.toDp()) } }
    }
    // Without a long-click handler this stays null, so combinedClickable gets no long-press action
    // and the click haptic is the only feedback.
    val longClick = if (onLongClick != null) {
        remember(haptics, onLongClick) { { haptics.longPress(); onLongClick() } }
    } else null
    // A tick while a selection is active, a regular click otherwise.
    val clickHaptic = remember(haptics, checked, onClick) {
        {
            // A non-null checked value, true or false, means selection is active, so the tap
            // toggles rather than opens.
            if (checked != null) haptics.tick() else haptics.click()
            onClick()
        }
    }
    // These handlers sit on the Card, while the height used for the menu is measured on the
    // enclosing Box.
    val cardModifier = Modifier
        .fillMaxWidth()
        .onSecondaryClick(secondaryClick)
        .combinedClickable(onLongClick = longClick, onClick = clickHaptic)
        .handCursor()

    // The card's corners come from groupShape for where this row sits in its group.
    val shape = groupShape(position)

    // Highlighted when either flag is set; with selected false and checked null or false the row
    // keeps the low surface color.
    val containerColor =
        if (selected || checked == true) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerLow

    // The menu is a child of this Box, so it is anchored to the Box and the Box's height is the
    // one to subtract.
    Box(Modifier.onSizeChanged(onSize)) {
        Card(cardModifier, shape = shape, colors = CardDefaults.cardColors(containerColor = containerColor)) {
            Row(
                Modifier.fillMaxWidth().padding(MaterialTheme.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar swaps for a check while the row is checked.
                Crossfade(targetState = checked == true, label = "row check") { isChecked ->
                    if (isChecked) {
                        // Same 42.dp size as the badge, so the crossfade does not shift the text
                        // column.
                        Box(
                            Modifier.size(42.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Rounded.Check, "Selected",
                                Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onPrimary,
                            )
                        }
                    } else {
                        CategoryBadge(tx.categoryIcon, tx.categoryName, tx.categoryColor, size = 42.dp)
                    }
                }
                Spacer(Modifier.width(MaterialTheme.spacing.small))
                // Weight gives the text the remaining width, keeping the amount at the end of the
                // row.
                Column(Modifier.weight(1f)) {
                    // The title falls back step by step: a non-blank merchant, then the note as
                    // plain text if non-blank, then the category name; a null merchant and blank
                    // note shows the category.
                    val rowTitle = tx.merchantName?.takeIf { it.isNotBlank() }
                        ?: Markdown.plainText(tx.note).takeIf { it.isNotBlank() }
                        ?: tx.categoryName
                    Text(rowTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    // Null parts drop out before joining; category "Food", account "Savings" on a
                    // manual entry with no source label gives "Food · Savings".
                    val subtitle = listOfNotNull(
                        tx.categoryName,
                        tx.accountName,
                        // The bank is left out for manual entries.
                        tx.bankName.takeIf { tx.source != "manual" },
                        sourceLabel,
                    ).joinToString(" · ")
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Amount color and sign both follow isIncome; the hidden flag is passed straight
                // through.
                MoneyText(
                    currency,
                    tx.amount,
                    balancesHidden,
                    style = MaterialTheme.typography.titleSmall,
                    color = amountColor,
                    fontWeight = FontWeight.Bold,
                    prefix = sign,
                    maskCount = 5,
                )
            }
        }

        // Context menu opened by a secondary click on the row.
        val offset = menuOffset
        // The offset is read into a local so the null check works on the delegated state. A click
        // at y = 30.dp in an 84.dp row gives y = -54.dp, lifting the menu from below the row to
        // the pointer.
        DropdownMenu(
            expanded = menuOffset != null,
            onDismissRequest = { menuOffset = null },
            // The menu is anchored below the row; subtracting the row height opens it at the click point.
            offset = offset?.let { DpOffset(it.x, it.y - rowHeight) } ?: DpOffset.Zero,
        ) {
            // Each item clears menuOffset before its callback so the menu closes whatever the
            // callback does.
            DropdownMenuItem(text = { Text("View details") }, leadingIcon = { Icon(Icons.Rounded.Details, null) }, onClick = { menuOffset = null; onClick() })
            // Select appears only when a long-click handler exists and selection is not already
            // active.
            if (onLongClick != null && checked == null) {
                DropdownMenuItem(text = { Text("Select") }, leadingIcon = { Icon(Icons.Rounded.Check, null) }, onClick = { menuOffset = null; onLongClick() })
            }
            // Without onDelete the menu has no Delete item, leaving View details and possibly
            // Select.
            if (onDelete != null) {
                DropdownMenuItem(text = { Text("Delete") }, leadingIcon = { Icon(Icons.Rounded.Delete, null) }, onClick = { menuOffset = null; onDelete() })
            }
        }
    }
}
