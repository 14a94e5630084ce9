/*
 * Collects a category's name, type, icon and colour in a dialog and hands them to the caller on
 * save. Five remembered values hold the edit state, seeded from the optional initial category. The
 * icon to save is worked out from them on each recomposition. The name field, type chips, emoji
 * field, icon grid and colour swatches each write one of these values. The badge at the top reads
 * the same values, so it previews exactly what Save passes to onConfirm. Save, cancel and delete
 * only call the caller's callbacks, so hiding the dialog is up to the caller.
 */
package codes.tashif.paisa.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.ui.components.CategoryBadge
import codes.tashif.paisa.ui.components.CategoryVisuals
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/** The colours offered for a category: the pastel tones of the seeded ones. */
private val categoryColors = listOf(
    "#FFB3BA", "#FFDFBA", "#FFFFBA", "#CAFFBF", "#B5EAD7", "#9BF6FF",
    "#BAE1FF", "#A0C4FF", "#C7CEEA", "#BDB2FF", "#FFC6FF", "#D3D3D3",
)

/**
 * Add or edit a category: name, type, an emoji or one of the named icons, and a colour.
 * A typed emoji wins over the picked icon. [onDelete], when given, adds a delete button.
 */
@Composable
fun CategoryDialog(
    title: String,
    initial: Category?,
    onDismiss: () -> Unit,
    onConfirm: (name: String, type: String, color: String, icon: String) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The remember calls have no keys, so these values are seeded only on first composition; a
    // later change to initial is not picked up while the dialog stays composed.
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    // A new category starts as "expense", and the chips below only ever set "expense" or "income".
    var type by remember { mutableStateOf(initial?.type ?: "expense") }
    // A stored icon goes into the emoji field only when CategoryVisuals.isEmoji accepts it;
    // otherwise the field starts empty.
    var emoji by remember { mutableStateOf(initial?.icon?.takeIf { CategoryVisuals.isEmoji(it) }.orEmpty()) }
    // A stored icon that is a key of CategoryVisuals.icons selects that grid entry; anything else,
    // including an emoji, leaves the grid on "category", which the emoji then overrides.
    var iconName by remember { mutableStateOf(initial?.icon?.takeIf { it in CategoryVisuals.icons } ?: "category") }
    // A stored colour is kept even if it is not in categoryColors, in which case no swatch shows
    // the selection border.
    var color by remember { mutableStateOf(initial?.color ?: categoryColors.first()) }
    // The trimmed emoji wins whenever it has text; whitespace such as "   " trims to empty and
    // falls back to iconName. This is the value previewed and saved.
    val icon = emoji.trim().ifEmpty { iconName }
    val haptics = rememberHaptics()

    // Back or a tap outside calls onDismiss, the same callback as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            ) {
                // The badge redraws on every edit, so it shows the exact icon, name and colour
                // that Save would pass on.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CategoryBadge(icon, name, color, size = 48.dp)
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = CategoryDialogComposableSingletons.nameLabel,
                        singleLine = true,
                        modifier = Modifier.weight(1f).padding(start = MaterialTheme.spacing.small),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
                    // Each pair is the stored value and its visible label; the chip is checked
                    // when type equals the stored value.
                    listOf("expense" to "Expense", "income" to "Income").forEach { (value, label) ->
                        FilterChip(selected = type == value, onClick = { type = value }, label = { Text(label) })
                    }
                }
                // Any text is accepted here with no length or emoji check; picking a grid icon
                // clears it.
                OutlinedTextField(
                    value = emoji,
                    onValueChange = { emoji = it },
                    label = CategoryDialogComposableSingletons.emojiLabel,
                    placeholder = CategoryDialogComposableSingletons.emojiPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
                ) {
                    CategoryVisuals.icons.forEach { (key, vector) ->
                        val picked = emoji.isBlank() && key == iconName
                        // Clearing emoji on click is needed because a typed emoji would otherwise
                        // keep overriding the icon just picked.
                        Box(
                            Modifier.size(40.dp)
                                .background(
                                    if (picked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                                    CircleShape,
                                )
                                .clickable { haptics.tick(); iconName = key; emoji = "" },
                            contentAlignment = Alignment.Center,
                        ) { Icon(vector, contentDescription = key, modifier = Modifier.size(20.dp)) }
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
                ) {
                    // A hex that CategoryVisuals.color cannot turn into a colour is drawn with the
                    // theme's primaryContainer instead.
                    categoryColors.forEach { hex ->
                        Box(
                            Modifier.size(32.dp)
                                .background(CategoryVisuals.color(hex) ?: MaterialTheme.colorScheme.primaryContainer, CircleShape)
                                .then(
                                    if (hex.equals(color, ignoreCase = true)) {
                                        Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                    } else Modifier,
                                )
                                .clickable { haptics.tick(); color = hex },
                        )
                    }
                }
                // The delete button only appears when the caller passes onDelete. It calls
                // onDelete directly, with no haptic and no confirmation step.
                if (onDelete != null) {
                    TextButton(onClick = onDelete, content = CategoryDialogComposableSingletons.deleteButtonContent)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { haptics.confirm(); onConfirm(name.trim(), type, color, icon) },
                enabled = name.isNotBlank(),
                content = CategoryDialogComposableSingletons.saveButtonContent,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = CategoryDialogComposableSingletons.cancelButtonContent)
        },
    )
}
