/*
 * Shows a dialog that lists every target from ladderTargets(), with null standing for the default
 * ladder, and reports the tapped target through onPick. The choices are SettingsItems inside one
 * SettingsGroup. A ladder that needs images is shown disabled, with no click handler, when the
 * model reports acceptsImage as false. The dialog has no confirm button: tapping an enabled item
 * is the choice, and Cancel or dismissing calls onDismiss.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.theme.spacing

/**
 * Picks the ladder a model is added to, at the bottom. A ladder that needs
 * images is disabled for a model that doesn't read them.
 */
@Composable
fun AddToLadderDialog(
    model: ModelInfo,
    onPick: (AiService?) -> Unit,
    onDismiss: () -> Unit,
) {
    val choices = ladderTargets()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text("Add ${model.name}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Which ladder should it go on? It's added at the bottom.")

                SettingsGroup {
                    // The list's order sets both the display order and each item's group position.
                    // Only an explicit acceptsImage of false disables an item, so a model whose
                    // image support is null can still be added to an image ladder.
                    choices.forEachIndexed { index, ladder ->
                        // The default ladder (`null`) needs no images, so it never disables.
                        val disabled = ladder?.needsImage == true &&
                            model.acceptsImage == false

                        // The remember key uses -1 for the default ladder, so it never clashes
                        // with an enum ordinal, which starts at 0.
                        SettingsItem(
                            title = ladderTitle(ladder),
                            subtitle = when {
                                // This branch comes first so that the reason an item is disabled
                                // replaces the ladder's own description.
                                disabled -> "This model doesn't read images"
                                ladder == null -> "Used by every service without its own"
                                else -> ladder.description
                            },
                            icon = when {
                                // Testing for null first lets the later branches read
                                // ladder.needsImage through a smart cast.
                                ladder == null -> Icons.Rounded.Layers
                                ladder.needsImage -> Icons.Rounded.Image
                                else -> Icons.Rounded.UploadFile
                            },
                            position = groupPositionOf(index, choices.size),
                            onClick = if (disabled) null else remember(onPick, ladder?.ordinal ?: -1) {
                                { onPick(ladder) }
                            },
                        )
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
