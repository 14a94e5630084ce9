/*
 * Draws a chart tooltip card and a layout that overlays such a tooltip on chart content near an
 * anchor point. ChartTooltipCard stacks a title, one colored-dot row per TooltipLine and an
 * optional note on the theme's inverse surface colors. ChartWithTooltip measures the chart first,
 * then measures the tooltip capped at the chart's width, and places it above, beside or below the
 * anchor inside the chart's bounds. The tooltip fades and scales in only while both the anchor and
 * the tooltip lambda are non-null.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The card's width stays between 120 and 260 dp, so long titles and labels wrap or ellipsize
 * rather than widening it.
 */
@Composable
fun ChartTooltipCard(
    title: String,
    lines: List<TooltipLine>,
    note: String? = null,
) {
    val shape = RoundedCornerShape(14.dp)
    val onInverse = MaterialTheme.colorScheme.inverseOnSurface
    Column(
        modifier = Modifier
            .widthIn(min = 120.dp, max = 260.dp)
            .shadow(6.dp, shape)
            .background(MaterialTheme.colorScheme.inverseSurface, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = onInverse.copy(alpha = 0.75f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // With an empty list, only the title and the optional note are shown.
        lines.forEach { line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(9.dp)
                        .background(line.color, CircleShape)
                        .border(1.dp, onInverse.copy(alpha = 0.35f), CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                // A null label leaves the value directly after the dot's 8 dp spacer; weight with
                // fill=false lets the label shrink and ellipsize before the bold value is
                // squeezed.
                line.label?.let {
                    Text(
                        text = it,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.bodySmall,
                        color = onInverse.copy(alpha = 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(14.dp))
                }
                Text(
                    text = line.value,
                    style = MaterialTheme.typography.titleSmall,
                    color = onInverse,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
        // A blank note is treated the same as a null one and takes no space.
        if (!note.isNullOrBlank()) {
            Text(
                text = note,
                style = MaterialTheme.typography.labelSmall,
                color = onInverse.copy(alpha = 0.7f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun ChartWithTooltip(
    anchor: Offset?,
    modifier: Modifier = Modifier,
    tooltip: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Fades to 0 over 140 ms when either the anchor or the tooltip is missing.
    val tooltipAlpha by animateFloatAsState(
        targetValue = if (anchor != null && tooltip != null) 1f else 0f,
        animationSpec = tween(durationMillis = 140),
        label = "tooltip_alpha",
    )
    // The policy captures anchor, so it is rebuilt whenever the anchor changes. measurables[0] and
    // [1] are the content Box and the tooltip Box, in the order the Layout declares them.
    val placer = remember(anchor) {
        MeasurePolicy { measurables, constraints ->
            val contentPlaceable = measurables[0].measure(constraints)
            // The tooltip gets no minimum size and unbounded height, but it can never be wider
            // than the chart.
            val tooltipPlaceable = measurables[1].measure(
                Constraints(
                    maxWidth = contentPlaceable.width.coerceAtLeast(0),
                ),
            )
            // The layout takes the content's size, so the tooltip never enlarges the chart.
            layout(contentPlaceable.width, contentPlaceable.height) {
                contentPlaceable.place(0, 0)
                // An empty tooltip Box measures to zero width, so nothing is placed when there is
                // no tooltip to show.
                if (anchor != null && tooltipPlaceable.width > 0) {
                    val gapPx = 10.dp.roundToPx()
                    // These are negative when the tooltip is larger than the chart;
                    // coerceAtLeast(0) keeps the later coerceIn ranges valid.
                    val maxX = contentPlaceable.width - tooltipPlaceable.width
                    val maxY = contentPlaceable.height - tooltipPlaceable.height
                    val topY = (anchor.y - tooltipPlaceable.height - gapPx).roundToInt()
                    val leftX = (anchor.x - tooltipPlaceable.width - gapPx).roundToInt()
                    val rightX = (anchor.x + gapPx).roundToInt()
                    val sideY = (anchor.y - tooltipPlaceable.height / 2f)
                        .roundToInt().coerceIn(0, maxY.coerceAtLeast(0))
                    // Prefer above the anchor, then beside it, otherwise below it.
                    val (x, y) = when {
                        topY >= 0 -> (anchor.x - tooltipPlaceable.width / 2f).roundToInt()
                            .coerceIn(0, maxX.coerceAtLeast(0)) to topY
                        // For anchors in the right half, the left side is tried first so the
                        // tooltip points back toward the middle of the chart.
                        anchor.x >= contentPlaceable.width / 2f && leftX >= 0 -> leftX to sideY
                        rightX + tooltipPlaceable.width <= contentPlaceable.width -> rightX to sideY
                        leftX >= 0 -> leftX to sideY
                        else -> (anchor.x - tooltipPlaceable.width / 2f)
                            .roundToInt().coerceIn(0, maxX.coerceAtLeast(0)) to
                            (anchor.y + gapPx * 1.5f).roundToInt().coerceIn(0, maxY.coerceAtLeast(0))
                    }
                    // zIndex 1 draws the tooltip over the chart content.
                    tooltipPlaceable.place(x, y, zIndex = 1f)
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        content = {
            Box { content() }
            Box(
                Modifier.graphicsLayer {
                    // Scale grows from 0.94 to 1 as the alpha goes from 0 to 1.
                    val s = 0.94f + 0.06f * tooltipAlpha
                    alpha = tooltipAlpha
                    scaleX = s
                    scaleY = s
                },
            ) {
                @Suppress("KotlinConstantConditions")
                if (anchor != null && tooltip != null) tooltip()
            }
        },
        measurePolicy = placer,
    )
}
