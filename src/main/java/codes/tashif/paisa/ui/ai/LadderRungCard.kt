/*
 * Renders one entry of an ordered list of model entries as a card, and lays out captioned rows of
 * chips for it. LadderRungCard only reads a RungRow and never changes it. Each control reports
 * through a callback, so the caller owns order, removal and settings, and must pass a new row for
 * a change to show. Taps on remove and on chips play a haptic before calling back. ChipLine lays
 * out both the route and thinking sections.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel
import codes.tashif.paisa.ui.components.GroupPosition
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/** One rung of the ladder: reorder + remove controls, an optional warning, the
 * entry's own route choices and its thinking level. */
@Composable
internal fun LadderRungCard(
    row: RungRow,
    position: GroupPosition,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
    onThinking: (ThinkingLevel?) -> Unit,
    onRouteMode: (RouteMode) -> Unit,
) {
    // Taken once here and shared by the remove button and every chip below.
    val haptics = rememberHaptics()
    // The shape depends on position, so the caller decides how this card meets its neighbours.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupShape(position),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.padding(start = MaterialTheme.spacing.medium, top = 10.dp, end = 4.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    // Fixed 28.dp circle showing row.number exactly as given; the card does no
                    // numbering of its own.
                    Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                        Text(
                            row.number.toString(),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                Spacer(Modifier.size(MaterialTheme.spacing.small))
                ProviderAvatar(row.logoProviderId, custom = row.customProvider, size = 36.dp)
                Spacer(Modifier.size(MaterialTheme.spacing.small))
                // Weight 1f gives the name column whatever width is left, so the three trailing
                // buttons keep their size however long the model name is.
                Column(modifier = Modifier.weight(1f)) {
                    Text(row.modelName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        row.providerName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The card never works out its own place in the list; each arrow is enabled only
                // by the flag the caller puts in row.
                IconButton(onMoveUp, enabled = row.canMoveUp) {
                    Icon(Icons.Rounded.ArrowUpward, contentDescription = "Move ${row.modelName} up")
                }
                IconButton(onMoveDown, enabled = row.canMoveDown) {
                    Icon(Icons.Rounded.ArrowDownward, contentDescription = "Move ${row.modelName} down")
                }
                // Removal has no confirmation step: the reject haptic plays, then onRemove runs at
                // once.
                IconButton(
                    onClick = {
                        haptics.reject()
                        onRemove()
                    },
                ) {
                    Icon(Icons.Rounded.Close, contentDescription = "Remove ${row.modelName}")
                }
            }
            // Shown only when the row carries a non-null warning, in the error colour under the
            // header.
            row.warning?.let { warning ->
                Text(
                    warning,
                    modifier = Modifier.padding(top = 4.dp, end = MaterialTheme.spacing.small),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The whole route section is left out when there are no choices. A chip is selected by
            // equality with row.routeMode, so if routeMode is not in routeChoices no chip shows as
            // selected.
            if (row.routeChoices.isNotEmpty()) {
                ChipLine("Route through") {
                    row.routeChoices.forEach { mode ->
                        FilterChip(
                            selected = row.routeMode == mode,
                            onClick = {
                                haptics.tick()
                                onRouteMode(mode)
                            },
                            label = { Text(mode.label) },
                        )
                    }
                }
            }
            if (row.thinkingChoices.isNotEmpty()) {
                ChipLine("Thinking") {
                    // A null entry is put first so the user can pick no thinking level. For
                    // example, choices [A, B] give three chips: null, A, B. ThinkingLevel.label is
                    // handed the null as well. The chip equal to row.thinking is marked selected,
                    // null included. The section only shows when real choices exist, so the null
                    // chip never stands alone.
                    listOf<ThinkingLevel?>(null).plus(row.thinkingChoices).forEach { level ->
                        FilterChip(
                            selected = row.thinking == level,
                            onClick = {
                                haptics.tick()
                                onThinking(level)
                            },
                            label = { Text(ThinkingLevel.label(level)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The caption and the FlowRow are emitted as siblings with no wrapper, so they stack inside the
 * caller's Column.
 */
@Composable
private fun ChipLine(label: String, chips: @Composable () -> Unit) {
    Text(
        label,
        modifier = Modifier.padding(top = MaterialTheme.spacing.smaller),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    // Chips wrap onto further lines when the card is too narrow, rather than scrolling.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) { chips() }
}
