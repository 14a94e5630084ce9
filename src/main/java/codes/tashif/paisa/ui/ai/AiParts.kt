/*
 * Jetpack Compose pieces for AI model screens: a row of small capability chips for a model, and a
 * full-width note card with an icon and text. ModelBadges turns the model's flags into labels and
 * draws each one with the private Badge chip, plus an optional extra label in neutral colours.
 * AiResultCard picks an icon and colour pair from the test result's error flag and hands them to
 * NoteCard, which otherwise uses an info icon and low-surface colours.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ai.AiTestResult
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ui.theme.spacing

@Composable
fun ModelBadges(
    model: ModelInfo,
    modifier: Modifier = Modifier,
    extra: String? = null,
) {
    // The capability flags other than alias are nullable, so `== true` treats null like false.
    // Labels keep this fixed order, e.g. acceptsPdf true with reasoning null gives just ["PDF"].
    val badges = buildList {
        if (model.acceptsImage == true) add("Image")
        if (model.acceptsPdf == true) add("PDF")
        if (model.reasoning == true) add("Thinking")
        if (model.alias) add("Alias")
    }
    // With no labels and no extra text, no Row is emitted at all, so the caller's modifier
    // (padding, etc.) takes no space.
    if (badges.isEmpty() && extra == null) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
        verticalAlignment = Alignment.Top,
    ) {
        badges.forEach { badge ->
            Badge(
                text = badge,
                container = MaterialTheme.colorScheme.secondaryContainer,
                content = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        // The extra label always comes after the capability chips and uses surface colours so it
        // reads apart from them.
        extra?.let {
            Badge(
                text = it,
                container = MaterialTheme.colorScheme.surfaceContainerHighest,
                content = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A small rounded chip whose background and text colours come from the caller.
 */
@Composable
private fun Badge(
    text: String,
    container: Color,
    content: Color,
) {
    Surface(shape = MaterialTheme.shapes.small, color = container) {
        Text(
            text = text,
            color = content,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

@Composable
fun AiResultCard(
    result: AiTestResult,
    modifier: Modifier = Modifier,
) {
    // Each branch on isError picks a matched icon, container and content colour so the text stays
    // readable on its background.
    NoteCard(
        text = result.message,
        modifier = modifier,
        icon = if (result.isError) Icons.Rounded.ErrorOutline else Icons.Rounded.CheckCircle,
        container = if (result.isError) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.tertiaryContainer
        },
        content = if (result.isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onTertiaryContainer
        },
    )
}

@Composable
fun NoteCard(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Rounded.Info,
    container: Color =
        MaterialTheme.colorScheme.surfaceContainerLow,
    content: Color =
        MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always takes the full width
    // it is given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = container,
    ) {
        Row(
            modifier = Modifier.padding(MaterialTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it carries the meaning,
            // and it shares the text colour.
            Icon(icon, contentDescription = null, tint = content)
            Text(
                text = text,
                color = content,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
