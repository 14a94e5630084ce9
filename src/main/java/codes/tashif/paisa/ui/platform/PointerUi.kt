package codes.tashif.paisa.ui.platform

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize

/** Shows the pointing-hand cursor when hovering the node. */
internal fun Modifier.handCursor(): Modifier = pointerHoverIcon(PointerIcon.Hand)

/**
 * Invokes [onClick] with the pointer position on a right (secondary) click. The click is
 * consumed so enclosing click targets don't also receive it.
 */
internal fun Modifier.onSecondaryClick(onClick: (Offset) -> Unit): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    event.changes.forEach { it.consume() }
                    // The position is relative to this node.
                    onClick(event.changes.first().position)
                }
            }
        }
    }

/**
 * Reports which index a mouse pointer is hovering, via the supplied [indexAt] hit-test.
 * Fires [onHover] only when the index changes, and with null when the pointer leaves or
 * [indexAt] finds nothing. Reacts to mouse pointers only. Restarts when [key] changes.
 */
internal fun Modifier.hoverIndex(
    key: Any?,
    indexAt: (Offset, IntSize) -> Int?,
    onHover: (Int?) -> Unit,
): Modifier = pointerInput(key) {
    awaitPointerEventScope {
        // Kept inside the pointer scope, so a new key restarts tracking from null and the first
        // hit is always reported.
        var hovered: Int? = null
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is tracked. An event with no changes is skipped.
            val change = event.changes.firstOrNull()
            if (change != null && change.type == PointerType.Mouse &&
                (event.type == PointerEventType.Move || event.type == PointerEventType.Enter ||
                    event.type == PointerEventType.Exit)
            ) {
                // Exit clears the index without calling indexAt. Otherwise indexAt gets the node's
                // current size, so after a resize the same position can map to another index.
                val next = if (event.type == PointerEventType.Exit) null else indexAt(change.position, size)
                if (next != hovered) {
                    hovered = next
                    onHover(next)
                }
            }
        }
    }
}
