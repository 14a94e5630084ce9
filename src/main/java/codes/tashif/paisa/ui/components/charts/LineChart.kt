/*
 * Draws a line chart comparing two nullable series over shared labels, with one selectable index.
 * Both series are scaled against a single maximum, so the lines share a vertical scale, and points
 * are spaced evenly by index across the width. Hover or tap sets the `selected` state. That index
 * then drives three things: the guide line and markers in the Canvas, the tooltip card's contents,
 * and the tooltip anchor, which comes from the last measured canvas size. A row under the canvas
 * shows only the first, middle and last labels.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.hoverIndex
import kotlin.math.abs

/**
 * A line chart comparing two series over a shared label axis. Tapping or
 * hovering selects an index, which is drawn as a vertical guide with point
 * markers on both lines and shown in a tooltip comparing the two values;
 * [formatValue] renders the values in both the card and the footnote.
 */
@Composable
fun LineChart(
    labels: List<String>,
    seriesA: List<Double?>,
    seriesB: List<Double?>,
    colorA: Color,
    colorB: Color,
    modifier: Modifier = Modifier,
    nameA: String = "A",
    nameB: String = "B",
    formatValue: (Double) -> String = { formatFixed(it, 0) },
    tooltipLabel: (Int) -> String = { if (it in labels.indices) labels[it] else "" },
) {
    if (labels.isEmpty()) return
    val maxValue = (seriesA + seriesB).filterNotNull().maxOrNull()
    // A maximum of zero or less is rejected so the scaling below never divides by zero or draws
    // downward; for example, two series that are all zero or all null draw nothing.
    if (maxValue == null || maxValue <= 0.0) return

    // Keyed on the data, so any selection is cleared when labels or either series change.
    var selected by remember(labels, seriesA, seriesB) { mutableStateOf<Int?>(null) }
    val haptics = rememberHaptics()
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    val accent = MaterialTheme.colorScheme.outline

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Filled by onSizeChanged on the Canvas; it stays zero until the first layout, and during
        // that time no tooltip anchor is produced.
        var size by remember { mutableStateOf(IntSize.Zero) }
        val selectedOffset = selected?.let { index ->
            if (size == IntSize.Zero) null else {
                val height = size.height.toFloat()
                // These 8dp top and 4dp bottom insets must match the Canvas padding, or the
                // tooltip anchor drifts away from the drawn marker.
                val vPad = with(LocalDensity.current) { 8.dp.toPx() }
                val baseline = height - with(LocalDensity.current) { 4.dp.toPx() }
                val plotH = baseline - vPad
                // Example: with 5 labels and a width of 400px, step is 100, so index 3 sits at
                // x=300; a single label gives step 0 and puts it at x=0.
                val step = if (labels.size > 1) size.width.toFloat() / (labels.size - 1) else 0f
                // The anchor uses the higher of the two values so the tooltip sits above the
                // topmost marker; if both are null it falls back to the baseline.
                val topValue = listOfNotNull(seriesA.getOrNull(index), seriesB.getOrNull(index)).maxOrNull()
                // Example: maxValue 200, value 50 and plotH 148 give a y of baseline minus 37.
                val cy = topValue?.let { baseline - ((it / maxValue).toFloat() * plotH) } ?: baseline
                Offset(index * step, cy)
            }
        }
        // The lambda exists only while something is selected; passing null lets ChartWithTooltip
        // show no tooltip.
        val tooltipContent: (@Composable () -> Unit)? = selected?.let { index ->
            {
                val a = seriesA.getOrNull(index)
                val b = seriesB.getOrNull(index)
                val rows = buildList {
                    a?.let { add(TooltipLine(colorA, nameA, formatValue(it))) }
                    b?.let { add(TooltipLine(colorB, nameB, formatValue(it))) }
                }
                // Both values present and different gives the absolute gap, worded from A's side;
                // for example, a=120 and b=80 give "40 more than B" under the default formatter.
                // Only B present gives the not-reached note. Equal values or a missing B give no
                // footnote.
                val footnote = when {
                    a != null && b != null && a != b -> {
                        val diff = abs(a - b)
                        val direction = if (a > b) "more" else "less"
                        "${formatValue(diff)} $direction than $nameB"
                    }
                    a == null && b != null -> "$nameA hasn't reached this day"
                    else -> null
                }
                ChartTooltipCard(tooltipLabel(index), rows, footnote)
            }
        }
        ChartWithTooltip(selectedOffset, tooltip = tooltipContent) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .onSizeChanged { size = it }
                    .hoverIndex(
                        key = labels,
                        indexAt = { pos, canvasSize ->
                            val step = if (labels.size > 1) canvasSize.width.toFloat() / (labels.size - 1) else canvasSize.width.toFloat()
                            (pos.x / step + 0.5f).toInt().coerceIn(0, labels.lastIndex)
                        },
                        onHover = { selected = it },
                    )
                    .pointerInput(labels, seriesA, seriesB) {
                        // Adding 0.5 before truncating picks the nearest point: x=260 with step
                        // 100 gives 3.1, which becomes 3. coerceIn keeps taps past either edge on
                        // a valid index, and with one label step is the full width, so every tap
                        // maps to 0.
                        detectTapGestures { pos ->
                            val step = if (labels.size > 1) size.width.toFloat() / (labels.size - 1) else size.width.toFloat()
                            val index = (pos.x / step + 0.5f).toInt().coerceIn(0, labels.lastIndex)
                            // Tapping the already selected index clears it, and the haptic tick
                            // fires only when the selection actually changes.
                            val next = if (selected == index) null else index
                            if (next != selected) haptics.tick()
                            selected = next
                        }
                    },
            ) {
                val topPadding = 8.dp.toPx()
                val bottomPadding = 4.dp.toPx()
                val baseline = size.height - bottomPadding
                val heightLimit = baseline - topPadding
                // Four grid lines at 0, 1/3, 2/3 and the full plot height, so the last one lies on
                // the baseline.
                repeat(4) { row ->
                    val y = topPadding + heightLimit * (row / 3f)
                    drawLine(gridColor, Offset(0f, y), Offset(this.size.width, y), strokeWidth = 1.dp.toPx())
                }
                val step = if (labels.size > 1) this.size.width / (labels.size - 1) else 0f

                // Null values are dropped rather than breaking the line, so the path joins
                // straight across a gap between the nearest non-null points.
                val pointA = seriesA.mapIndexedNotNull { i, value -> value?.let { Offset(i * step, baseline - ((it / maxValue).toFloat() * heightLimit)) } }
                val pointB = seriesB.mapIndexedNotNull { i, value -> value?.let { Offset(i * step, baseline - ((it / maxValue).toFloat() * heightLimit)) } }

                // Builds one polyline through the points. It optionally fills the area beneath
                // with a gradient and strokes the line either dashed and thinner or solid at 3dp.
                fun drawSeries(points: List<Offset>, color: Color, fillBelow: Boolean, dashed: Boolean) {
                    if (points.isEmpty()) return
                    val line = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // A fill needs at least two points. The path is closed down to the baseline at
                    // both ends, and its gradient fades from 28% alpha at the top padding to
                    // transparent at the baseline.
                    if (fillBelow && points.size > 1) {
                        val fill = Path().apply {
                            addPath(line)
                            lineTo(points.last().x, baseline)
                            lineTo(points.first().x, baseline)
                            close()
                        }
                        drawPath(
                            fill,
                            brush = Brush.verticalGradient(
                                colors = listOf(color.copy(alpha = 0.28f), color.copy(alpha = 0f)),
                                startY = topPadding,
                                endY = baseline,
                            ),
                        )
                    }
                    drawPath(
                        line,
                        color = color,
                        style = Stroke(
                            width = if (dashed) 2.dp.toPx() else 3.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx())) else null,
                        ),
                    )
                }
                // B is drawn first, dashed and unfilled, so A's line and fill are painted over it
                // where they overlap.
                drawSeries(pointB, colorB, fillBelow = false, dashed = true)
                drawSeries(pointA, colorA, fillBelow = true, dashed = false)

                // A's marker is drawn after B's and is larger, 5dp against 4dp, so it stays
                // visible when both values coincide.
                selected?.let { index ->
                    val x = index * step
                    drawLine(accent, Offset(x, topPadding), Offset(x, baseline), strokeWidth = 1.dp.toPx())
                    seriesB.getOrNull(index)?.let { value ->
                        drawCircle(colorB, radius = 4.dp.toPx(), center = Offset(x, baseline - ((value / maxValue).toFloat() * heightLimit)))
                    }
                    seriesA.getOrNull(index)?.let { value ->
                        drawCircle(colorA, radius = 5.dp.toPx(), center = Offset(x, baseline - ((value / maxValue).toFloat() * heightLimit)))
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // distinct removes repeated indices: one label gives 0, 0, 0, which becomes a single
            // text, and two labels give 0, 0, 1, which becomes two.
            listOf(0, labels.lastIndex / 2, labels.lastIndex).distinct().forEach { index ->
                Text(
                    text = labels[index],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
