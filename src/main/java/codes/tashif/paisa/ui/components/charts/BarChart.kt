/*
 * Draws a bar chart on a Compose Canvas, scaling each bar against the largest entry value, and can
 * show a row of sparse labels beneath it. One nullable selected index drives the highlighting, the
 * marker dot and the tooltip; taps toggle it and hover sets it. The tooltip anchor repeats the
 * canvas geometry in raw pixels from the measured size: 8dp top and 4dp bottom padding, equal
 * slots, and a 6dp minimum bar height. Changing that geometry in one place but not the other
 * misplaces the tooltip.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.hoverIndex

/**
 * A responsive bar chart that fills the width available to it.
 *
 * Optional axis labels can be shown at sparse intervals to keep the chart readable.
 */
@Composable
fun BarChart(
    entries: List<ChartEntry>,
    modifier: Modifier = Modifier,
    barColor: Color = MaterialTheme.colorScheme.primary,
    highlightEvery: Int = 5,
    formatValue: (Double) -> String = { formatFixed(it, 0) },
    tooltipLabel: (ChartEntry) -> String = { it.label },
    supportingLabel: (ChartEntry) -> String = { if (it.value > 0) "Daily spend" else "No spend" },
) {
    // These early returns run before any remember call, so an empty list draws nothing, and so
    // does a list whose values are all zero or negative. They also keep maxValue positive for the
    // divisions below.
    if (entries.isEmpty()) return
    val maxValue = entries.maxOf { it.value }
    if (maxValue <= 0.0) return

    // Keyed on entries, so a new list clears the selection instead of keeping an index that may
    // point at a different bar.
    var selectedIndex by remember(entries) { mutableStateOf<Int?>(null) }
    val haptics = rememberHaptics()
    val accentColor = MaterialTheme.colorScheme.tertiary
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    val axisColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Holds IntSize.Zero until the first measurement, and the anchor stays null until then.
        var chartSize by remember { mutableStateOf(IntSize.Zero) }
        val density = LocalDensity.current.density

        ChartWithTooltip(
            anchor = selectedIndex?.let { index ->
                val entry = entries.getOrNull(index) ?: return@let null
                if (chartSize == IntSize.Zero) return@let null
                val edgePx = 8f * density
                val bottomPx = (chartSize.height - 4f * density)
                val slotWidth = chartSize.width.toFloat() / entries.size
                val baseline = bottomPx
                // Matches the canvas bar height. For example, at density 2 the 148dp canvas is
                // 296px tall, so bottomPx is 288, edgePx is 16 and the usable height is 272. A
                // value of 50 against a max of 200 then gives 68px, and any positive value gets at
                // least 12px.
                val barHeight = if (entry.value <= 0.0) 0f else (((baseline - edgePx) * (entry.value / maxValue)).toFloat()).coerceAtLeast(6f * density)
                val top = baseline - barHeight
                // The anchor x is the centre of the slot, and its y is 8dp above the bar's top.
                Offset(index * slotWidth + slotWidth / 2f, top - edgePx)
            },
            tooltip = selectedIndex?.let { index ->
                val entry = entries.getOrNull(index) ?: return@let null
                {
                    // The value line uses the entry's own colour, or the tertiary accent when that
                    // colour is Unspecified.
                    ChartTooltipCard(
                        title = tooltipLabel(entry),
                        lines = listOf(
                            TooltipLine(
                                color = entry.color.takeUnless { c -> c == Color.Unspecified } ?: accentColor,
                                label = null,
                                value = formatValue(entry.value),
                            ),
                        ),
                        note = supportingLabel(entry),
                    )
                }
            },
            content = {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(148.dp)
                        .onSizeChanged { chartSize = it }
                        .hoverIndex(entries, indexAt = { offset, size ->
                            (offset.x / (size.width.toFloat() / entries.size)).toInt().coerceIn(0, entries.lastIndex)
                        }, onHover = { selectedIndex = it })
                        .pointerInput(
                            entries,
                            PointerInputEventHandler {
                                // Maps the tap's x to a slot. With 7 entries across 700px each
                                // slot is 100px wide, so a tap at x=350 picks index 3. coerceIn
                                // keeps a tap on the far right edge at lastIndex.
                                detectTapGestures { offset ->
                                    val slotWidthPx = size.width.toFloat() / entries.size
                                    val index = (offset.x / slotWidthPx)
                                        .toInt()
                                        .coerceIn(0, entries.lastIndex)
                                    // Tapping the selected bar clears the selection, and tapping
                                    // any other bar selects that bar.
                                    val newSelection = if (selectedIndex == index) null else index
                                    if (newSelection != selectedIndex) {
                                        haptics.tick()
                                    }
                                    selectedIndex = newSelection
                                }
                            },
                        ),
                ) {
                    val topPadding = 8.dp.toPx()
                    val bottomPadding = 4.dp.toPx()
                    val baseline = size.height - bottomPadding
                    val chartHeight = baseline - topPadding

                    // Draws four gridlines at 0, 1/3, 2/3 and the full chart height. The last one
                    // lies on the baseline and is covered by the axis line drawn next.
                    repeat(4) { index ->
                        val y = topPadding + chartHeight * (index / 3f)
                        drawLine(
                            color = gridColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    drawLine(
                        color = axisColor,
                        start = Offset(0f, baseline),
                        end = Offset(size.width, baseline),
                        strokeWidth = 1.5.dp.toPx(),
                    )

                    val slotWidth = size.width / entries.size
                    // Each bar is 55% of its slot, clamped to 4–18dp. A 20dp slot gives an 11dp
                    // bar, while a 40dp slot would give 22dp and is capped at 18dp.
                    val barWidth = (slotWidth * 0.55f).coerceIn(4.dp.toPx(), 18.dp.toPx())
                    // A radius of half the bar width rounds the ends into a pill shape.
                    val cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)

                    entries.forEachIndexed { index, entry ->
                        val isSelected = selectedIndex == index
                        // Once any bar is selected, every other bar is drawn at 0.28 alpha.
                        val dimOthers = selectedIndex != null && !isSelected
                        // The 6dp minimum keeps small positive values visible. A zero or negative
                        // value gets height 0 and is not drawn.
                        val barHeight = if (entry.value <= 0.0) 0f else {
                            (chartHeight * (entry.value / maxValue)).toFloat().coerceAtLeast(6.dp.toPx())
                        }
                        val topY = baseline - barHeight
                        // A selected bar always takes the accent colour. An unselected bar uses
                        // its own colour when one is set, and falls back to barColor otherwise.
                        val baseColor = when {
                            entry.color != Color.Unspecified && !isSelected -> entry.color
                            isSelected -> accentColor
                            else -> barColor
                        }.let { if (dimOthers) it.copy(alpha = 0.28f) else it }

                        // Zero-height bars are skipped entirely, so a selected empty day shows its
                        // tooltip but no bar or marker dot.
                        if (barHeight > 0f) {
                            drawRoundRect(
                                brush = if (isSelected) {
                                    // The selected bar fades from full colour at its top to 75%
                                    // alpha at the baseline. The other bars use a gradient between
                                    // two equal colours, which draws them solid.
                                    Brush.verticalGradient(
                                        colors = listOf(baseColor, baseColor.copy(alpha = 0.75f)),
                                        startY = topY,
                                        endY = baseline,
                                    )
                                } else Brush.verticalGradient(
                                    colors = listOf(baseColor, baseColor),
                                    startY = topY,
                                    endY = baseline,
                                ),
                                topLeft = Offset(index * slotWidth + (slotWidth - barWidth) / 2f, topY),
                                size = Size(barWidth, barHeight),
                                cornerRadius = cornerRadius,
                            )
                            // Marker dot above the selected bar.
                            if (isSelected) {
                                // The dot is centred on the bar, 6dp above its top, just below the
                                // tooltip anchor 8dp above the top.
                                drawCircle(
                                    color = accentColor,
                                    radius = 3.5.dp.toPx(),
                                    center = Offset(
                                        index * slotWidth + (slotWidth - barWidth) / 2f + barWidth / 2f,
                                        topY - 6.dp.toPx(),
                                    ),
                                )
                            }
                        }
                    }
                }
            },
        )

        // A highlightEvery of zero or less hides the label row.
        if (highlightEvery > 0) {
            // Keeps the first and last entries and every highlightEvery-th entry by 1-based
            // position. With 12 entries and highlightEvery 5, that is indices 0, 4, 9 and 11.
            val expectedLabels = entries.filterIndexed { index, _ ->
                index == 0 || index == entries.lastIndex || (index + 1) % highlightEvery == 0
            }

            // SpaceBetween spreads the labels evenly across the width, so a label is not
            // necessarily under its own bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                expectedLabels.forEach { entry ->
                    Text(
                        text = entry.label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
