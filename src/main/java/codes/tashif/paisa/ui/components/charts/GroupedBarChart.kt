/*
 * Draws a two-series bar chart in which each category gets an equal-width horizontal slot holding
 * a bar from series A on the left and series B on the right, with the category labels in a row
 * underneath. Bar heights are scaled against the largest value across both series. One nullable
 * `selected` index is shared by the tap handler, the hover modifier, the canvas drawing and the
 * tooltip anchor. When a category is selected, the other categories fade, a dot marks the chosen
 * slot, and a tooltip card is placed over its taller bar.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.hoverIndex

/**
 * Two-series grouped bar chart. Bars are drawn side-by-side within each
 * category, with selection + tooltip.
 */
@Composable
fun GroupedBarChart(
    labels: List<String>,
    seriesA: List<Double>,
    seriesB: List<Double>,
    colorA: Color,
    colorB: Color,
    modifier: Modifier = Modifier,
    nameA: String = "A",
    nameB: String = "B",
    formatValue: (Double) -> String = { formatFixed(it, 0) },
    /** Optional footnote shown in the tooltip. */
    note: ((Double, Double) -> String)? = null,
) {
    // Nothing is drawn without categories, because slot width divides by `labels.size`.
    if (labels.isEmpty()) return
    // Both series are concatenated so that one shared maximum scales both; if both lists are
    // empty, the chart is not drawn.
    val maxVal = (seriesA + seriesB).maxOrNull() ?: return
    // A non-positive maximum would make the heights divide by zero or flip negative, so such data
    // draws nothing.
    if (maxVal <= 0.0) return

    // The remember keys clear the selection whenever the labels or either series change, so a
    // stale index never points at new data.
    var selected by remember(labels, seriesA, seriesB) { mutableStateOf<Int?>(null) }
    val haptics = rememberHaptics()
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    val axis = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    val ring = MaterialTheme.colorScheme.onSurface

    Column(modifier = modifier.fillMaxWidth()) {
        // Holds the canvas's full pixel size (width and height), written by `onSizeChanged`; it
        // stays zero until the first layout.
        var widthPx by remember { mutableStateOf(IntSize.Zero) }
        val density = LocalDensity.current.density

        // Recomputes the canvas geometry to place the tooltip 6dp above the taller bar. For
        // example, at density 2 the 148dp canvas is 296px tall: topPad 16, bottomPad 8, plotHeight
        // 272. A bar at maxVal gives topY 280, so the anchor y is 296 − 280 − 12 = 4.
        val anchor = selected?.let { i ->
            if (widthPx == IntSize.Zero) null else {
                // These paddings must match the 8dp and 4dp used in the Canvas draw block, or the
                // tooltip drifts off the bars.
                val topPad = 8f * density
                val bottomPad = 4f * density
                val plotHeight = widthPx.height - bottomPad - topPad
                val slotW = widthPx.width.toFloat() / labels.size
                // `getOrElse` treats missing entries as zero when a series is shorter than
                // `labels`.
                val topV = maxOf(seriesA.getOrElse(i) { 0.0 }, seriesB.getOrElse(i) { 0.0 })
                val topY = bottomPad + (topV / maxVal * plotHeight).toFloat()
                Offset(i * slotW + slotW / 2f, widthPx.height - topY - 6f * density)
            }
        }

        // The tooltip lambda is null while nothing is selected, so no card is composed.
        ChartWithTooltip(
            anchor = anchor,
            tooltip = selected?.let { i ->
                {
                    val a = seriesA.getOrElse(i) { 0.0 }
                    val b = seriesB.getOrElse(i) { 0.0 }
                    ChartTooltipCard(
                        title = labels[i],
                        lines = listOf(
                            TooltipLine(colorA, nameA, formatValue(a)),
                            TooltipLine(colorB, nameB, formatValue(b)),
                        ),
                        note = note?.invoke(a, b),
                    )
                }
            },
        ) {
            // Hover and tap both map an x offset to a slot index with the same division, clamped
            // to valid indices.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(148.dp)
                    .onSizeChanged { widthPx = it }
                    .hoverIndex(
                        key = labels,
                        indexAt = { offset, w -> (offset.x / (w.width.toFloat() / labels.size)).toInt().coerceIn(0, labels.lastIndex) },
                        onHover = { selected = it },
                    )
                    .pointerInput(labels, seriesA, seriesB) {
                        detectTapGestures { offset ->
                            val slotW = size.width.toFloat() / labels.size
                            val idx = (offset.x / slotW).toInt().coerceIn(0, labels.lastIndex)
                            // Tapping the already selected slot clears the selection; tapping any
                            // other slot selects it.
                            val next = if (selected == idx) null else idx
                            // The haptic tick fires only when the selection actually changes.
                            if (next != selected) haptics.tick()
                            selected = next
                        }
                    },
            ) {
                val topPad = 8.dp.toPx()
                val bottomPad = 4.dp.toPx()
                val plotHeight = size.height - bottomPad - topPad

                // Four grid lines sit at 0, 1/3, 2/3 and all of the plot height below topPad; the
                // last one coincides with the axis.
                repeat(4) { i ->
                    val y = topPad + plotHeight * (i / 3f)
                    drawLine(
                        color = grid,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                drawLine(
                    color = axis,
                    start = Offset(0f, size.height - bottomPad),
                    end = Offset(size.width, size.height - bottomPad),
                    strokeWidth = 1.5.dp.toPx(),
                )

                val slotW = size.width / labels.size
                // Each bar takes 26% of its slot, capped at 14dp. For example, a 100px slot at
                // density 2 gives min(26, 28) = 26px.
                val barW = minOf(slotW * 0.26f, 14.dp.toPx())
                val gap = 4.dp.toPx()
                // A corner radius of half the bar width rounds the bar ends fully.
                val corner = CornerRadius(barW / 2f)

                labels.indices.forEach { i ->
                    val cx = i * slotW + slotW / 2f
                    // While any category is selected, the bars of every other category are drawn
                    // at 0.28 alpha.
                    val dim = selected != null && selected != i
                    val a = seriesA.getOrElse(i) { 0.0 }
                    val b = seriesB.getOrElse(i) { 0.0 }
                    val ha = (a / maxVal * plotHeight).toFloat()
                    val hb = (b / maxVal * plotHeight).toFloat()

                    // Zero or negative values produce no bar at all.
                    if (ha > 0f) {
                        // Positive values get at least 6dp of height so that tiny amounts remain
                        // visible.
                        val h = maxOf(ha, 6.dp.toPx())
                        // Bar A's right edge sits half a gap left of the slot center, and bar B
                        // starts half a gap right of it.
                        drawRoundRect(
                            color = if (dim) colorA.copy(alpha = 0.28f) else colorA,
                            topLeft = Offset(cx - barW - gap / 2f, size.height - bottomPad - h),
                            size = Size(barW, h),
                            cornerRadius = corner,
                        )
                    }
                    if (hb > 0f) {
                        val h = maxOf(hb, 6.dp.toPx())
                        drawRoundRect(
                            color = if (dim) colorB.copy(alpha = 0.28f) else colorB,
                            topLeft = Offset(cx + gap / 2f, size.height - bottomPad - h),
                            size = Size(barW, h),
                            cornerRadius = corner,
                        )
                    }
                    // A small dot in the top padding marks the selected slot.
                    if (selected == i) {
                        drawCircle(color = ring, radius = 3.dp.toPx(), center = Offset(cx, topPad - 2.dp.toPx()))
                    }
                }
            }
        }

        // Giving every label an equal weight across the full width lines each label up under its
        // canvas slot.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            labels.forEach { lbl ->
                Text(
                    lbl,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}
