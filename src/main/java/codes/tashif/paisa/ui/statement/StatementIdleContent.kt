/*
 * Draws the screen shown before any statement is picked: a scrollable column of content above a
 * bottom action button that stays in place. The column shows the IntroHero banner, one row for the
 * AI model, two fixed rows listing accepted file types, and a privacy note. The nullable
 * providerLabel sets the text, colours and trailing label of the model row. The canChooseFile flag
 * sets what the bottom button shows and does. Both the model row and the button can lead to
 * onOpenAiSettings, so a user who cannot pick a file yet is sent to AI setup.
 */
package codes.tashif.paisa.ui.statement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/** Pre-import UI: pick a statement, see which AI model will read it, or set one up. */
@Composable
fun StatementIdleContent(
    providerLabel: String?,
    onOpenAiSettings: () -> Unit,
    onChooseFile: () -> Unit,
    canChooseFile: Boolean,
) {
    // Remembered once for this composable and used only by the bottom button's click handler.
    val haptics = rememberHaptics()

    // The outer column fills the screen and holds two children: the scrollable content and the
    // button surface.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column whatever height is left after the button is measured. That
        // bounds the scroll area, so long content scrolls here instead of pushing the button off
        // screen. Both paddings come after verticalScroll, so they sit inside the scrolled content
        // and scroll with it.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.medium),
        ) {
            IntroHero()

            SettingsSectionLabel("AI model")
            SettingsGroup {
                // The model group has one row, so it is placed as index 0 of a group of size 1.
                val position = groupPositionOf(0, 1)
                // Every varying property here depends on whether providerLabel is null. A non-null
                // label becomes the title on primary-container colours with the trailing text
                // "Change". Null gives the fallback title on error-container colours with "Set
                // up". The click handler is onOpenAiSettings in both cases.
                SettingsItem(
                    title = providerLabel ?: "No AI model yet",
                    subtitle =
                        if (providerLabel != null) {
                            "Reads your statements. Tap to change."
                        } else {
                            "Import needs a model with your own API key"
                        },
                    icon = Icons.Rounded.AutoAwesome,
                    position = position,
                    containerColor =
                        if (providerLabel != null) {
                            // Normal colouring for the configured state.
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            // Error colouring for the missing-model state. Its content colour
                            // below must come from the same branch to stay readable.
                            MaterialTheme.colorScheme.errorContainer
                        },
                    contentColor =
                        if (providerLabel != null) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onErrorContainer
                        },
                    onClick = onOpenAiSettings,
                    trailing = {
                        Text(
                            text = if (providerLabel != null) "Change" else "Set up",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    },
                )
            }

            // Informational list only, with no inputs or callbacks from the caller.
            SettingsSectionLabel("Files that work")
            SettingsGroup {
                // The two labels are fixed. The index picks the icon (0 gives the bank icon, 1 the
                // phone icon) and the row's place in a group of 2.
                listOf(
                    "Bank statement. PDF, CSV, or Excel",
                    "UPI app export. PDF or CSV",
                ).forEachIndexed { index, label ->
                    SettingsItem(
                        title = label,
                        subtitle = null,
                        icon = if (index == 0) Icons.Outlined.AccountBalance else Icons.Outlined.PhoneAndroid,
                        position = groupPositionOf(index, 2),
                        onClick = null,
                        trailing = {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        },
                    )
                }
            }

            // Separates the privacy note from the file-type group above.
            Spacer(Modifier.height(MaterialTheme.spacing.medium))
            // Top alignment keeps the lock beside the first line when the note wraps onto several
            // lines.
            Row(
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.extraSmall),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // size comes before padding, so the 2dp top inset falls inside the 16dp box. The
                // glyph therefore gets 14dp of height, nudged down to line up with the text.
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(top = 2.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Gap between the lock icon and the note.
                Spacer(Modifier.width(MaterialTheme.spacing.smaller))
                Text(
                    text = "Files go straight from this phone to the AI provider you picked, and nowhere else.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // This Surface sits outside the weighted scroll column, so the button keeps a
        // surface-coloured background at the bottom while the content scrolls.
        Surface(color = MaterialTheme.colorScheme.surface) {
            // Haptic feedback fires before the branch, so both paths give the same tap feel. When
            // canChooseFile is false, the same button opens AI settings instead of the file
            // picker.
            Button(
                onClick = {
                    haptics.click()
                    if (canChooseFile) onChooseFile() else onOpenAiSettings()
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = MaterialTheme.spacing.medium,
                            vertical = MaterialTheme.spacing.small,
                        )
                        .height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) {
                // The icon is chosen from canChooseFile, the same flag as the click handler, so
                // what the button shows matches what it does.
                Icon(
                    if (canChooseFile) Icons.Rounded.UploadFile else Icons.Rounded.AutoAwesome,
                    null,
                    modifier = Modifier.size(20.dp),
                )
                // Gap between the button's icon and label.
                Spacer(Modifier.width(MaterialTheme.spacing.smaller))
                // The label follows the same flag as the icon and the click handler above.
                Text(
                    if (canChooseFile) "Choose files" else "Set up AI to import",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Draws the centred banner at the top of the scroll area: a shaped icon tile, a title and an
 * explanation. It takes no parameters and reads only theme values.
 */
@Composable
private fun IntroHero() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = MaterialTheme.spacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Opposite corners share radii (36dp on top-start and bottom-end, 20dp on the other two),
        // which gives a diagonal, leaf-like tile.
        val heroShape =
            RoundedCornerShape(
                topStart = 36.dp,
                topEnd = 20.dp,
                bottomEnd = 36.dp,
                bottomStart = 20.dp,
            )
        // Fixed 88dp tile on primary-container colour, matching the configured model row.
        Surface(
            modifier = Modifier.size(88.dp),
            shape = heroShape,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            // 24dp padding on each side of the 88dp tile leaves 40dp for the receipt glyph.
            Icon(
                imageVector = Icons.Rounded.ReceiptLong,
                contentDescription = null,
                modifier = Modifier.padding(24.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // Space between the tile and the title.
        Spacer(Modifier.height(MaterialTheme.spacing.medium))
        Text(
            text = "Bring in a bank or UPI statement",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Smaller gap, so the explanation reads as part of the title.
        Spacer(Modifier.height(MaterialTheme.spacing.extraSmall))
        Text(
            text = "Pick one file or several. Paisa pulls out every transaction and shows them to you first. Nothing is saved until you import.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
