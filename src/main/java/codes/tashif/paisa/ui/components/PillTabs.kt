/*
 * Draws a rounded segmented tab strip in which each option gets an equal share of the width, with
 * one primary-coloured pill behind the tab that matches the selected value. The pill's offset is
 * computed from the selected index and spring-animated, so changing the selection slides it to the
 * new tab. The labels are laid out in a Row on top of the pill. Tapping a tab reports its value
 * through onSelect, and the caller is expected to pass it back in as selected.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.handCursor

/**
 * A pill-shaped segmented tab strip — the active tab is marked by a
 * `primary` pill over a tinted track.
 *
 * The background pill slides across tabs using a spring animation.
 */
@Composable
fun <T> PillTabs(
    options: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
) {
    val haptics = rememberHaptics()
    // indexOfFirst gives -1 when selected matches no option, and coercing that to 0 highlights the
    // first tab instead of placing the pill off to the left.
    val selectedIndex = options.indexOfFirst { it.second == selected }.coerceAtLeast(0)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(4.dp)
            .selectableGroup(),
    ) {
        // maxWidth is measured inside the 4dp padding. With 300dp and three options each tab is
        // 100dp wide, so selecting index 2 targets an offset of 200dp.
        val tabWidth = maxWidth / options.size
        val offsetX by animateDpAsState(
            targetValue = tabWidth * selectedIndex,
            animationSpec = spring(
                dampingRatio = 0.8f,
                stiffness = 400f,
            ),
            label = "pill_offset",
        )

        // The pill is declared before the Row, so it is drawn underneath the labels.
        Box(
            modifier = Modifier
                .offset(x = offsetX)
                .width(tabWidth)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        )

        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        ) {
            // weight(1f) on each tab gives every option the same width, which keeps the labels
            // lined up with the tabWidth slots the pill moves between.
            options.forEachIndexed { index, (label, value) ->
                val isActive = index == selectedIndex
                val textColor by animateColorAsState(
                    targetValue = if (isActive) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    label = "pill_text",
                )
                // The haptic tick fires only when moving to a different tab, but onSelect is still
                // called when the active tab is tapped again.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .selectable(
                            selected = isActive,
                            onClick = {
                                if (!isActive) haptics.tick()
                                onSelect(value)
                            },
                            role = Role.Tab,
                        )
                        .handCursor(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A single line with an ellipsis stops long labels from growing taller than
                    // the pill or spilling past it.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        color = textColor,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
        }
    }
}
