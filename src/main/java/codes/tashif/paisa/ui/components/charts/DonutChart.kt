/*
 * Draws positive entries as arcs of a ring, clockwise from 12 o'clock, each spanning its share of
 * the total times 360°. A tap is turned into an angle on the same scale, then matched against the
 * same running sweeps to find which slice was hit. The hit index is kept in state and drives two
 * things: dimming the other slices and choosing what the centre text shows. When the total is zero
 * or less, only a plain track ring is drawn and taps are ignored.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * A donut of [entries] (non-positive values are left out). The centre shows [centerValue] and
 * [centerCaption]; tapping a slice shows that entry's label, [summary] of its value and its share
 * with [percentCaption] instead, and tapping it again returns to the total.
 */
@Composable
fun DonutChart(
    entries: List<ChartEntry>,
    centerValue: String,
    centerCaption: String,
    summary: (Double) -> String,
    percentCaption: String,
    modifier: Modifier = Modifier,
    size: Dp = 200.dp,
    thickness: Dp = 28.dp,
) {
    // From here on every index refers to slices, not to entries, because filtering shifts
    // positions.
    val slices = entries.filter { it.value > 0 }
    val total = slices.sumOf { it.value }
    // Keyed on entries, so a new entries list clears the selection instead of pointing at a
    // different slice.
    var selected by remember(entries) { mutableStateOf<Int?>(null) }
    val track = MaterialTheme.colorScheme.surfaceContainerHighest

    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(slices) {
                detectTapGestures { pos ->
                    if (total <= 0) return@detectTapGestures
                    // this.size is the tap area's size in pixels, so c is the centre in the same
                    // coordinates as pos. Only the angle is tested, so a tap in the hole or a
                    // corner picks the slice at that angle.
                    val c = Offset(this.size.width / 2f, this.size.height / 2f)
                    // Angle measured clockwise from 12 o'clock, where the first slice starts.
                    val deg = (Math.toDegrees(atan2((pos.y - c.y).toDouble(), (pos.x - c.x).toDouble())) + 450.0) % 360.0
                    var start = 0.0
                    // Walks the running start through the slices. For values 30 and 10 the sweeps
                    // are 270° and 90°, so a tap at 300° misses [0, 270), then falls in [270, 360)
                    // and hits slice 1. A result of -1 becomes null.
                    val hit = slices.indexOfFirst { e ->
                        val sweep = e.value / total * 360.0
                        (deg >= start && deg < start + sweep).also { start += sweep }
                    }.takeIf { it >= 0 }
                    // Tapping the selected slice again, or tapping where no slice matches while
                    // one is selected, clears the selection.
                    selected = if (hit == selected) null else hit
                }
            },
        ) {
            // The stroke is centred on the arc's path, so insetting it by half the stroke keeps
            // the ring inside the canvas.
            val stroke = thickness.toPx()
            val inset = stroke / 2f
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(inset, inset)
            if (total <= 0) {
                drawArc(track, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
                return@Canvas
            }
            // drawArc measures from 3 o'clock, so -90 starts at 12 o'clock, the same origin the
            // tap handler uses.
            var start = -90f
            slices.forEachIndexed { i, e ->
                val sweep = (e.value / total * 360.0).toFloat()
                // While a slice is selected, every other slice is drawn at 35% alpha.
                val alpha = if (selected == null || selected == i) 1f else 0.35f
                // Butt caps end each arc exactly at its sweep, so neighbouring slices meet without
                // overlapping.
                drawArc(e.color.copy(alpha = alpha), start, sweep, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Butt))
                start += sweep
            }
        }
        // getOrNull means an index beyond the current slices falls back to the total view.
        val pick = selected?.let { slices.getOrNull(it) }
        // Sized to the ring's hole; with the defaults that is 200dp - 2 × 28dp = 144dp.
        Column(Modifier.size(size - thickness * 2), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            if (pick == null) {
                Text(centerValue, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(centerCaption, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Each share is rounded on its own, so for three equal slices each shows 33% and
                // the shown shares need not add up to 100.
                val percent = (pick.value / total * 100).roundToInt()
                Text(pick.label, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                Text(summary(pick.value), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("$percent% $percentCaption", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
