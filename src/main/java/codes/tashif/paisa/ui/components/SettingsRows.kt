/*
 * Supplies the parts of a settings list: a section label, a group column that stacks rows 2dp
 * apart, and the row itself. Each row takes a GroupPosition and draws the matching groupShape, so
 * callers must pass positions in the same order they place the rows, for example from
 * groupPositionOf. A parent can provide LocalSelectedSetting to highlight the row whose title
 * matches. Titles are compared as plain strings, so two rows with the same title would both be
 * highlighted.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.theme.spacing

/** The title of the settings row to highlight (the one whose screen is open beside the list). */
val LocalSelectedSetting = compositionLocalOf<String?> { null }

/** A small label above a settings group. */
@Composable
fun SettingsSectionLabel(text: String, modifier: Modifier = Modifier) {
    // Only start, top and bottom padding are set, so the label lines up with the rows' medium
    // start padding.
    Text(
        text,
        modifier.padding(
            start = MaterialTheme.spacing.medium,
            top = MaterialTheme.spacing.large,
            bottom = MaterialTheme.spacing.small,
        ),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Rows stacked with a small gap, so their [groupShape]s read as one block. */
@Composable
fun SettingsGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 2dp gap lets the small inner corners of adjacent rows show as thin seams inside one
    // block.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
}

/**
 * One settings row: an icon badge in [containerColor]/[contentColor] (or a custom [avatar]), the
 * title and subtitle, and an optional [trailing] slot. A null [onClick] leaves the row untappable.
 * The row whose title equals [LocalSelectedSetting] is highlighted.
 */
@Composable
fun SettingsItem(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    position: GroupPosition = GroupPosition.Single,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: (() -> Unit)? = null,
    avatar: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Exact, case-sensitive equality; the default null never matches, because titles are non-null.
    val selected = LocalSelectedSetting.current == title
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = groupShape(position),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            Modifier
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = MaterialTheme.spacing.medium, vertical = MaterialTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A custom avatar takes precedence over icon. With neither one, no spacer is added and
            // the title starts at the row's padding.
            if (avatar != null) {
                avatar()
                Spacer(Modifier.width(MaterialTheme.spacing.medium))
            } else if (icon != null) {
                Box(Modifier.size(40.dp).background(containerColor, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = contentColor)
                }
                Spacer(Modifier.width(MaterialTheme.spacing.medium))
            }
            // Weighted so the trailing slot is pushed to the row's end whatever the title's
            // length.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (trailing != null) {
                Spacer(Modifier.width(MaterialTheme.spacing.small))
                trailing()
            }
        }
    }
}
