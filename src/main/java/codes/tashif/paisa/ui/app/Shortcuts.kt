/*
 * Maps key presses to app actions, and draws the shortcut help dialog and a centered placeholder
 * pane. Both handlers share one set of callbacks. handleShortcut reads a Compose KeyEvent, while
 * handlePageShortcut takes the key as a string plus a command flag. Each returns true only when it
 * ran a callback, so a false result lets the caller pass the key on. ShortcutsDialog lists the
 * bindings, numbering tabs from 1 in list order.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.core.AppTab

// Keyboard shortcuts and a small shared placeholder pane.

/** Number keys 1 to 9, in tab order. */
private val digitKeys = listOf(
    Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
    Key.Six, Key.Seven, Key.Eight, Key.Nine,
)

/**
 * Handles a key event as a shortcut; see [handlePageShortcut] for the
 * string-keyed variant.
 *
 * [typing] is true while focus is in a text field, so a plain "n" still
 * types an "n" instead of triggering a shortcut. Ctrl or Cmd K works even
 * then.
 */
fun handleShortcut(
    event: KeyEvent,
    typing: Boolean,
    tabs: List<AppTab>,
    onTab: (AppTab) -> Unit,
    onAdd: () -> Unit,
    onSearch: () -> Unit,
    onShowShortcuts: () -> Unit,
): Boolean {
    // Only key-down counts, so one press fires once and not again on key-up; other event types are
    // returned unconsumed.
    if (event.type != KeyEventType.KeyDown) return false
    val ctrlOrMeta = event.isCtrlPressed || event.isMetaPressed

    // Ctrl or Cmd K works from anywhere.
    if (ctrlOrMeta && event.key == Key.K) {
        onSearch()
        return true
    }
    // Past this point a shortcut is a bare key, so any other Ctrl or Cmd combination, or any key
    // while typing, is left unconsumed.
    if (typing || ctrlOrMeta) return false

    // indexOf gives 0 for Key.One up to 8 for Key.Nine and -1 for anything else, which matches the
    // position in the tab list.
    val digit = digitKeys.indexOf(event.key)
    val char = event.utf16CodePoint.toChar()
    return when {
        // The typed character is checked first, so '?' works however the keyboard layout produces
        // it; the Shift+Slash case below catches it by physical key.
        char == '?' -> {
            onShowShortcuts()
            true
        }
        digit >= 0 -> {
            // A digit past the end of the tab list is not consumed. With three tabs, Key.Five
            // gives index 4, getOrNull returns null and the result is false.
            tabs.getOrNull(digit)?.let {
                onTab(it)
                true
            } ?: false
        }
        // Shift is not checked, so Shift+N also adds.
        event.key == Key.N -> {
            onAdd()
            true
        }
        // This case must come before the plain Slash case, or Shift+Slash would open search
        // instead of the list.
        event.key == Key.Slash && event.isShiftPressed -> {
            onShowShortcuts()
            true
        }
        event.key == Key.Slash -> {
            onSearch()
            true
        }
        else -> false
    }
}

/**
 * The variant keyed by the key's string value. [command] is true for Cmd or
 * Ctrl; then only K is handled, so other command shortcuts pass through.
 */
fun handlePageShortcut(
    key: String,
    command: Boolean,
    tabs: List<AppTab>,
    onTab: (AppTab) -> Unit,
    onAdd: () -> Unit,
    onSearch: () -> Unit,
    onShowShortcuts: () -> Unit,
): Boolean {
    // With a command modifier, only K in either case is consumed; every other key returns false
    // before the bare-key checks run.
    if (command) return when {
        key.equals("k", true) -> {
            onSearch()
            true
        }
        else -> false
    }
    // Only a single digit from 1 to 9 becomes a tab number. "3" gives 3 and selects tabs[2], while
    // "0" is dropped by takeIf and "10" is not a single char, so both fall through and end as
    // false.
    val digit = key.singleOrNull()?.digitToIntOrNull()?.takeIf { it >= 1 }
    return when {
        digit != null -> tabs.getOrNull(digit - 1)?.let { onTab(it); true } ?: false
        key.equals("n", true) -> {
            onAdd()
            true
        }
        key == "?" -> {
            onShowShortcuts()
            true
        }
        key == "/" -> {
            onSearch()
            true
        }
        else -> false
    }
}

/**
 * Builds fixed label and description pairs with one numbered row per tab, then shows them in a
 * dialog whose Close button and outside dismissal both call onDismiss.
 */
@Composable
fun ShortcutsDialog(tabs: List<AppTab>, onDismiss: () -> Unit) {
    // Key label to description, one row each.
    val rows = buildList {
        add("N" to "Add, on whatever tab is open")
        add("/  or  Ctrl K" to "Search transactions")
        tabs.forEachIndexed { i, t -> add("${i + 1}" to t.label) }
        add("Esc" to "Close or go back")
        add("Right click" to "More actions on a transaction")
        add("?" to "This list")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Keyboard shortcuts") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                rows.forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 120 dp key cell makes every description start at the same x,
                        // whatever the width of the key label.
                        Box(Modifier.size(120.dp, 28.dp), contentAlignment = Alignment.CenterStart) {
                            // The key drawn as a small rounded chip.
                            Text(
                                key,
                                modifier = Modifier
                                    .background(
                                        MaterialTheme.colorScheme.surfaceContainerHighest,
                                        RoundedCornerShape(6.dp),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}

@Composable
fun PanePlaceholder(title: String, subtitle: String) {
    // Fills the whole pane and centers an icon, a title and a wrapped, centered subtitle.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the arrow as decorative, so accessibility services
            // read only the two texts.
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            )
        }
    }
}
