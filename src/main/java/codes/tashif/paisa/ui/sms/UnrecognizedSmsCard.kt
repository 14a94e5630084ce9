/*
 * Renders one unrecognized SMS as a card with a sender avatar, the sender and time, the message
 * body, and Delete and Dismiss actions. Tapping the card's content toggles between a clipped and a
 * full body, and that flag lives in saveable state. Each button plays a haptic cue and then calls
 * the caller's callback, so removing or hiding the message is left to the caller. The private
 * senderInitial helper picks the avatar letter from the sender string.
 */
package codes.tashif.paisa.ui.sms

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.R
import codes.tashif.paisa.data.UnrecognizedSms
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.ui.components.GroupPosition
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

// An SMS we couldn't turn into a transaction — surfaced so the user can review or delete it.
@Composable
fun UnrecognizedSmsCard(
    sms: UnrecognizedSms,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    position: GroupPosition = GroupPosition.Single,
    modifier: Modifier = Modifier,
) {
    // Only the two action buttons use this: reject before delete, click before dismiss.
    val haptics = rememberHaptics()
    // Tap expands/collapses the SMS body inline so long messages can be read fully.
    // Keyed on the SMS id so the state resets when the row shows another message.
    var expanded by rememberSaveable(sms.id) { mutableStateOf(false) }
    // The caller's modifier goes on this outer Surface, and groupShape(position) sets its outline,
    // so the same card can sit alone (the default) or in another position within a group.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = groupShape(position),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Modifier order matters here. Putting clickable before padding makes the padded area
        // tappable too. Putting animateContentSize in the chain animates the height change when
        // maxLines switches between 3 and unlimited, instead of jumping.
        Column(
            modifier = Modifier
                .clickable(onClick = { expanded = !expanded })
                .animateContentSize()
                .padding(MaterialTheme.spacing.medium),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Initial avatar for the sender.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    // The Box centres the single-character initial inside the fixed 40dp circle.
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = senderInitial(sms.sender),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
                Spacer(Modifier.width(MaterialTheme.spacing.small))
                // weight(1f) gives this column the rest of the row's width, so a long sender name
                // ellipsizes on one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = sms.sender,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The timestamp is formatted with the pattern "d MMM, h:mm a", a day, short
                    // month and 12-hour time.
                    Text(
                        text = formatDate(sms.timestamp, "d MMM, h:mm a"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Small spacers separate the header, the body and the action row.
            Spacer(Modifier.height(MaterialTheme.spacing.small))
            // Collapsed = 3 lines with an ellipsis; expanded = full body.
            Text(
                text = sms.body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = if (expanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(MaterialTheme.spacing.small))
            // Arrangement.spacedBy with Alignment.End pushes both buttons to the right edge, with
            // a smaller gap between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Destructive — neutral text button, red label (not a red-filled button).
                TextButton(
                    onClick = { haptics.reject(); onDelete() },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    // The icon has no content description because the text label beside it already
                    // names the action.
                    Icon(
                        painter = rememberVectorPainter(Icons.Rounded.Delete),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(MaterialTheme.spacing.extraSmall))
                    Text(stringResource(R.string.delete))
                }
                // Dismiss uses the plain click haptic, while Delete uses reject, so the two
                // actions feel different.
                FilledTonalButton(onClick = { haptics.click(); onDismiss() }) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Rounded.Close),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(MaterialTheme.spacing.extraSmall))
                    Text(stringResource(R.string.dismiss))
                }
            }
        }
    }
}

// Best initial for the sender badge: for DLT-style headers ("AD-SBIUPI") prefer the brand code
// after the operator prefix; otherwise the first alphanumeric character. "#" if none.
private fun senderInitial(sender: String): String {
    // Blank pieces are dropped before indexing, so "-SBI" gives ["SBI"], and "" or "-" gives an
    // empty list.
    val parts = sender.split('-').filter { it.isNotBlank() }
    // The brand code is used only when there are at least two pieces and the first has at most 2
    // characters. "AD-SBIUPI" gives parts ["AD","SBIUPI"] and the word "SBIUPI". "HDFC-Bank" keeps
    // "HDFC" because its first piece is 4 characters long. An empty list gives "".
    val word = if (parts.size >= 2 && parts[0].length <= 2) parts[1] else parts.firstOrNull().orEmpty()
    // The first letter or digit anywhere in the word is uppercased, so "SBIUPI" gives "S" and "+91
    // 98…" gives "9". If the word has no letter or digit, or is empty, the result is "#".
    return word.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "#"
}
