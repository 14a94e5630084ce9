/*
 * Provides the multi-select UI for transactions on the home screen: a header that counts the
 * selection and toggles select-all, a floating toolbar whose four buttons report which bulk action
 * was tapped, and the sheets and dialog those actions lead to. None of these composables holds the
 * selection or changes data. Each one takes counts or items and reports choices back through
 * callbacks such as onToggleAll, onApply, onPick and onConfirm. The rename sheet carries the real
 * logic. It keeps its form in local state, recomputes every item's new name through rename() on
 * each recomposition, and hands back only the ids whose names actually change.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Deselect
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.haptics.Haptics
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/** The merchant name if it isn't blank, else the note, else the category. */
fun TransactionWithDetails.displayTitle(): String =
    merchantName?.takeIf { it.isNotBlank() }
        ?: note.takeIf { it.isNotBlank() }
        ?: categoryName

/**
 * The selection header: count, a select-all / select-none toggle, and a Close button.
 * Bulk actions themselves live in the bottom [BulkToolbar].
 */
@Composable
fun SelectionBar(
    count: Int,
    total: Int,
    onClose: () -> Unit,
    onToggleAll: () -> Unit,
) {
    // The total > 0 guard keeps an empty list from counting as fully selected. With count 0 and
    // total 0 the button still reads "Select all 0" rather than "Select none".
    val allSelected = count >= total && total > 0
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MaterialTheme.spacing.medium)
            .padding(bottom = MaterialTheme.spacing.smaller),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close is the only way out of selection mode offered here; the parent decides what
            // exiting clears.
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, "Exit selection") }
            // The weight(1f) lets the count take all spare width, pinning the toggle to the right
            // edge.
            Text(
                "$count selected",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.weight(1f),
            )
            // The same button both selects and deselects. The parent's onToggleAll must branch on
            // the current state, because only the icon and label change here.
            TextButton(onClick = onToggleAll) {
                Icon(
                    if (allSelected) Icons.Rounded.Deselect else Icons.Rounded.SelectAll,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(if (allSelected) "Select none" else "Select all $total")
            }
        }
    }
}

/**
 * A floating toolbar for bulk actions in the vibrant palette. Delete renders as a filled-error
 * icon button.
 */
@Composable
fun BulkToolbar(
    enabled: Boolean,
    onRename: () -> Unit,
    onCategory: () -> Unit,
    onAccount: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every toolbar action goes through tap(), so each press gives a click haptic before its
    // callback runs.
    val haptics = rememberHaptics()
    // expanded is fixed to true, so the toolbar never collapses. The enabled flag is the only
    // thing that disables its actions.
    HorizontalFloatingToolbar(
        expanded = true,
        modifier = modifier.shadow(elevation = 8.dp, shape = CircleShape),
        colors = FloatingToolbarDefaults.vibrantFloatingToolbarColors(),
    ) {
        ToolbarAction(Icons.Rounded.DriveFileRenameOutline, "Rename", enabled, tap(haptics, onRename))
        ToolbarAction(Icons.Rounded.Category, "Category", enabled, tap(haptics, onCategory))
        ToolbarAction(Icons.Rounded.AccountBalance, "Account", enabled, tap(haptics, onAccount))
        // Delete uses a filled button in the error container colours to set it apart from the
        // three plain actions, but it is gated by the same enabled flag.
        FilledIconButton(
            onClick = tap(haptics, onDelete),
            enabled = enabled,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) { Icon(Icons.Rounded.Delete, "Delete") }
    }
}

/** Wrap a tap with a click haptic before running the real action. */
private fun tap(haptics: Haptics, onClick: () -> Unit): () -> Unit = { haptics.click(); onClick() }

/** Plain icon button used by the toolbar (a11y labels via contentDescription). */
@Composable
private fun ToolbarAction(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // The label doubles as the icon's content description, which is the button's only accessible
    // name since no text is shown.
    IconButton(onClick = onClick, enabled = enabled) { Icon(icon, label) }
}

/**
 * Rename the [items] together. Three modes — give them all one [RenameMode.SAME] name, do a
 * [RenameMode.REPLACE] (plain text or regex), or add text before/after each name. The result is
 * previewed as `old → new` before anything is committed, and only names that actually change are
 * written, so an empty find or a no-op pattern simply does nothing.
 */
@Composable
fun BulkRenameSheet(
    items: List<TransactionWithDetails>,
    onApply: (Map<Int, String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Each mode's inputs live in separate state, so switching tabs and back keeps what was typed.
    // rename() reads only the fields of the current mode.
    var mode by remember { mutableStateOf(RenameMode.SAME) }
    // When every selected item already shares a name, pre-fill it.
    var sameName by remember { mutableStateOf(items.map { it.displayTitle() }.distinct().singleOrNull().orEmpty()) }
    var find by remember { mutableStateOf("") }
    var replace by remember { mutableStateOf("") }
    var useRegex by remember { mutableStateOf(false) }
    var matchCase by remember { mutableStateOf(false) }
    var prefix by remember { mutableStateOf("") }
    var suffix by remember { mutableStateOf("") }

    // A bad pattern shows an error rather than crashing or previewing junk.
    val pattern = if (mode == RenameMode.REPLACE && useRegex && find.isNotEmpty()) {
        // The Regex is rebuilt on every recomposition, and only in regex REPLACE mode with a
        // non-empty find. It is case-insensitive unless Match case is on. runCatching turns a
        // malformed pattern into a failed Result, which both the Find field's error state and the
        // message below check; null means no pattern applies.
        runCatching { Regex(find, if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)) }
    } else null

    // Maps each id to its (old, new) pair, then keeps only pairs whose text differs. For example,
    // with items "Taxi" and "Bus" in AFFIX mode and prefix "Trip: ", both stay. If a suffix is
    // then typed and removed, nothing is lost, since everything is recomputed from state. Should
    // two items share an id, associate keeps the later one.
    val changes = items.associate { tx ->
        val old = tx.displayTitle()
        tx.id to (old to rename(mode, old, sameName, find, replace, useRegex, matchCase, pattern, prefix, suffix))
    }.filterValues { it.second != it.first }
    // skipPartiallyExpanded opens the sheet at full height instead of a half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    AdaptiveSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = MaterialTheme.spacing.medium)) {
            Text("Rename ${items.size}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(MaterialTheme.spacing.small))
            // Choosing a tab sets mode, which recomposes and recomputes changes, so the preview
            // and button update at once.
            PillTabs(RenameMode.entries.map { it.label to it }, mode, { mode = it })
            Spacer(Modifier.height(MaterialTheme.spacing.medium))
            // Scroll the controls so the sheet never runs off a small screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
                when (mode) {
                    // When all items shared one title, this field starts pre-filled with it, and
                    // the rename button stays disabled until the text differs.
                    RenameMode.SAME -> Field("New name", sameName, isError = false) { sameName = it }
                    RenameMode.REPLACE -> {
                        // The label reflects the regex switch; the error outline shows only when
                        // the pattern failed to compile.
                        Field(if (useRegex) "Find (pattern)" else "Find", find, isError = pattern?.isFailure == true) { find = it }
                        Field("Replace with", replace, isError = false) { replace = it }
                        // The backslashes keep Kotlin from treating $1 as a template, so the hint
                        // shows the literal group syntax.
                        Toggle("Use a pattern (regex)", if (useRegex) "Use \$1, \$2 for groups" else "Plain text match", useRegex) { useRegex = it }
                        Toggle("Match case", null, matchCase) { matchCase = it }
                        if (pattern?.isFailure == true) Text("That pattern isn't valid", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    RenameMode.AFFIX -> {
                        Field("Add before", prefix, isError = false) { prefix = it }
                        Field("Add after", suffix, isError = false) { suffix = it }
                    }
                }
                // The unchanged count is derived from the filtered map: for example, 10 items with
                // 7 real changes show "3 stay the same".
                Preview(changes.values.toList(), unchanged = items.size - changes.size)
            }
            // onApply receives id → new name only. Because the button is disabled while changes is
            // empty, onApply never gets an empty map.
            Button(
                onClick = { haptics.confirm(); onApply(changes.mapValues { it.value.second }) },
                enabled = changes.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(vertical = MaterialTheme.spacing.small).height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) { Text(if (changes.isEmpty()) "Nothing to rename" else "Rename ${changes.size}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Apply the chosen [mode] to one [old] name, falling back to it on any empty/invalid input. */
private fun rename(
    mode: RenameMode, old: String, sameName: String,
    find: String, replace: String, useRegex: Boolean, matchCase: Boolean, pattern: Result<Regex>?,
    prefix: String, suffix: String,
): String = when (mode) {
    // Surrounding spaces are dropped, and a blank name falls back to the old one. For example, "
    // Rent " becomes "Rent", and "   " keeps the old name.
    RenameMode.SAME -> sameName.trim().ifEmpty { old }
    RenameMode.REPLACE -> {
        // In regex mode a bad or missing pattern leaves the name unchanged.
        val replaced = when {
            // An empty find would match everywhere, so it is treated as no change.
            find.isEmpty() -> old
            // Plain mode matches literal text. For example, old "Card payment" with find "card "
            // and an empty replace gives "payment" while Match case is off.
            !useRegex -> old.replace(find, replace, ignoreCase = !matchCase)
            else -> pattern?.getOrNull()?.let { regex -> runCatching { regex.replace(old, replace) }.getOrDefault(old) } ?: old
        }
        // If a replacement empties the name, for example find equal to the whole name and an empty
        // replace, the old name is kept instead of a blank.
        replaced.trim().ifEmpty { old }
    }
    // AFFIX has no blank fallback. With prefix "Trip: " and old "Taxi" the result is "Trip: Taxi",
    // and the trim also drops spaces at either end of the joined text.
    RenameMode.AFFIX -> "$prefix$old$suffix".trim()
}

@Composable
private fun Field(label: String, value: String, isError: Boolean = false, onChange: (String) -> Unit) {
    // singleLine keeps Enter from inserting newlines into names.
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, isError = isError, singleLine = true, shape = MaterialTheme.shapes.large)
}

@Composable
private fun Toggle(title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the Switch toggles the value; the text beside it is a label and is not clickable.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle omits the second line entirely, as with Match case.
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A compact `old → new` preview of the first few changes. */
@Composable
private fun Preview(changes: List<Pair<String, String>>, unchanged: Int) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(MaterialTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Preview", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            if (changes.isEmpty()) {
                Text("No names change yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // distinct() shows identical old → new pairs once. For example, five "Taxi → Cab"
            // changes take a single row, and at most six rows are listed.
            changes.distinct().take(6).forEach { (old, new) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(old, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, textDecoration = TextDecoration.LineThrough)
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.padding(horizontal = 6.dp).size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(new, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
            }
            // This counts distinct pairs beyond the six shown. For example, 8 distinct pairs give
            // "+2 more", even if the button reports more changes because of duplicates.
            val remaining = changes.distinct().size - 6
            val tail = buildList {
                if (remaining > 0) add("+$remaining more")
                // The parts are joined with a middle dot. For example, "+2 more · 3 stay the same"
                // appears, and the line is omitted when both counts are zero.
                if (unchanged > 0) add("$unchanged stay the same")
            }
            if (tail.isNotEmpty()) Text(tail.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A grouped picker for a bulk action. Sections render in order, each only when it has options.
 * Tapping a row completes the action immediately.
 */
@Composable
fun BulkPickSheet(
    title: String,
    sections: List<Pair<String?, List<PickOption>>>,
    onPick: (PickOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping an option only calls onPick; closing the sheet is left to the caller through its own
    // state or onDismiss.
    AdaptiveSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = MaterialTheme.spacing.medium).padding(bottom = MaterialTheme.spacing.large)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            sections.forEach { (heading, options) ->
                if (options.isEmpty()) return@forEach
                // A null heading gets a small spacer in place of a label, keeping groups visually
                // separated.
                if (heading != null) SettingsSectionLabel(heading) else Spacer(Modifier.height(MaterialTheme.spacing.small))
                SettingsGroup {
                    // Each item gets its index and the group size through groupPositionOf, so its
                    // position within the group is passed to SettingsItem.
                    options.forEachIndexed { index, option ->
                        SettingsItem(
                            title = option.name,
                            subtitle = option.subtitle,
                            icon = option.icon,
                            position = groupPositionOf(index, options.size),
                            onClick = { onPick(option) },
                        )
                    }
                }
            }
        }
    }
}

/** Confirm a bulk delete of [count] transactions, [fromSms] of which came from SMS. */
@Composable
fun BulkDeleteDialog(count: Int, fromSms: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing by tapping outside and pressing Cancel both call onDismiss; only the Delete
    // button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.Delete, null) },
        title = { Text(if (count == 1) "Delete 1 transaction?" else "Delete $count transactions?") },
        text = {
            Text(
                buildString {
                    append("Account balances update to match. This can't be undone.")
                    // The SMS note has three outcomes. With fromSms 0 it is omitted. When fromSms
                    // equals count, for example 5 of 5, it speaks of all of them. Otherwise, for
                    // example 2 of 5, it names how many came from SMS.
                    if (fromSms > 0) {
                        append(if (fromSms == count) " They came from SMS, so a rescan won't bring them back."
                        else " The $fromSms from SMS won't come back on a rescan.")
                    }
                },
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
