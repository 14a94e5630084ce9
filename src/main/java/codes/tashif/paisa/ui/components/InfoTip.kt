/*
 * Shows a small info icon button that, when clicked, opens a rich tooltip above itself with a
 * title, body text and an optional action button that closes the tooltip before running its
 * callback.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.platform.handCursor
import kotlinx.coroutines.launch

/**
 * Tap-to-open "what is this?" popover. Click-triggered, persistent
 * RichTooltip that dismisses on outside click or an [onAction] tap.
 */
@Composable
fun InfoTip(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Persistent, so the tooltip stays open after the click until it is dismissed instead of
    // hiding on its own timer.
    val state = rememberTooltipState(isPersistent = true)
    // state.show() suspends, so the click handler launches it in this scope, which is tied to this
    // composable's place in the composition.
    val scope = rememberCoroutineScope()
    val positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
        TooltipAnchorPosition.Above,
    )
    TooltipBox(
        positionProvider = positionProvider,
        state = state,
        modifier = modifier,
        tooltip = {
            RichTooltip(
                title = { Text(title) },
                text = { Text(text) },
                action = if (actionLabel != null && onAction != null) {
                    {
                        // This button appears only when both actionLabel and onAction are
                        // non-null; it dismisses the tooltip first, then calls onAction.
                        TextButton(onClick = {
                            state.dismiss()
                            onAction()
                        }) { Text(actionLabel) }
                    }
                } else null,
            )
        },
    ) {
        // The 32dp button gives a larger click target around the 18dp icon drawn inside it.
        IconButton(
            onClick = { scope.launch { state.show() } },
            modifier = Modifier.size(32.dp).handCursor(),
        ) {
            // Screen readers announce the title here, so a title of "Budget" is read as "About
            // Budget".
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = "About $title",
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
        }
    }
}
