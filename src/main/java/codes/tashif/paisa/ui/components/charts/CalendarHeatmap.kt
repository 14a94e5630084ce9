/*
 * Draws a month of per-day values as a seven-column calendar grid, tinting each day by its share
 * of the month's largest value, and lets a tap toggle a tooltip over that day. The outer Column
 * reports its width and the weekday header reports its height through onSizeChanged. Those pixel
 * sizes and fixed dp offsets copied from the cell layout give the tooltip anchor in container
 * pixels for ChartWithTooltip. The selected day index is state keyed on values, so a new list
 * clears it.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.haptics.rememberHaptics

/**
 * Calendar heatmap: weeks are rows (Sun→Sat columns) and each day is
 * a soft rounded cell coloured by magnitude. [firstDayOffset] is the Sunday-based weekday of the
 * 1st (0 = Sunday … 6 = Saturday) so the first row carries leading blanks like a real calendar.
 */
@Composable
fun CalendarHeatmap(
    values: List<Double>,
    firstDayOffset: Int,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    formatValue: (Double) -> String = { formatFixed(it, 0) },
    dayLabel: (Int) -> String = { "Day $it" },
) {
    // An empty list composes nothing; returning here also keeps values.max() from throwing on an
    // empty list.
    if (values.isEmpty()) return
    // The floor keeps the later division from dividing by zero when every value is zero or
    // negative; such days are drawn with the empty colour anyway.
    val max = values.max().coerceAtLeast(1e-9)
    val empty = MaterialTheme.colorScheme.surfaceContainerHighest
    val weekdays = listOf("S", "M", "T", "W", "T", "F", "S")
    // Keying on values drops a selection whose index belonged to a previous list.
    var selected by remember(values) { mutableStateOf<Int?>(null) }
    // Width stays 0 until the first layout pass, and the anchor is null while it is 0.
    var gridWidthPx by remember { mutableStateOf(0) }
    var gridHeightPx by remember { mutableStateOf(0) }
    val haptics = rememberHaptics()
    val outline = MaterialTheme.colorScheme.outline
    val density = LocalDensity.current.density
    // Where the pill anchors: centred horizontally on the selected day cell, at its top edge, in pixels within the container.
    val selectedAnchor: Offset? = run {
        val value = selected ?: return@run null
        if (gridWidthPx == 0) return@run null
        val cellWidth = gridWidthPx / 7f
        // These dp constants must match the cell's padding and height and the 4.dp spacer below,
        // or the pill lands off the cell.
        val rowHeightPx = 42f * density                         // 36.dp cell + 2 × 3.dp padding
        // gridHeightPx holds only the weekday header row's height, because the header Row's
        // onSizeChanged sets it.
        val gridTopPx = gridHeightPx + 4f * density            // weekday row + 4.dp spacer
        // Example: firstDayOffset 3 and selected 9 (the 10th) give slot 12, which is column 5 of
        // row 1, so x = 5.5 × cellWidth and y = header + 4dp + 42dp + 3dp.
        val slot = value + firstDayOffset
        val x = (slot % 7 + 0.5f) * cellWidth
        val y = gridTopPx + (slot / 7) * rowHeightPx + 3f * density   // top of the cell, past its 3.dp padding
        Offset(x, y)
    }
    // Zero or negative days show the empty swatch plus a "No spending" note instead of the tint.
    val selectedTooltip: (@Composable () -> Unit)? = selected?.let { day ->
        {
            val v = values[day]
            ChartTooltipCard(
                title = dayLabel(day + 1),
                lines = listOf(
                    TooltipLine(
                        color = if (v > 0) color else empty,
                        label = null,
                        value = formatValue(v),
                    ),
                ),
                note = if (v > 0) null else "No spending",
            )
        }
    }
    // With nothing selected, both anchor and tooltip are null.
    ChartWithTooltip(
        anchor = selectedAnchor,
        modifier = modifier.fillMaxWidth(),
        tooltip = selectedTooltip,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().onSizeChanged { gridWidthPx = it.width },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().onSizeChanged { gridHeightPx = it.height },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                weekdays.forEach {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Ceiling division of leading blanks plus days: offset 3 with 31 days gives 40 / 7 = 5
            // rows, and offset 6 gives 43 / 7 = 6 rows.
            val weeks = (firstDayOffset + values.size + 6) / 7
            for (w in 0 until weeks) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (c in 0 until 7) {
                        // Leading slots give negative indices and trailing slots give indices past
                        // the end; inRange turns both into blank cells.
                        val day = w * 7 + c - firstDayOffset
                        val inRange = day in values.indices
                        val cellClick = if (inRange) {
                            val t = (values[day] / max).toFloat()
                            val isSel = selected == day
                            // Alpha starts at 0.12 so the smallest positive day stays visible and
                            // reaches 1.0 at the maximum; a day at half the maximum gets 0.56.
                            val bg = if (values[day] > 0) color.copy(alpha = 0.12f + t * 0.88f) else empty
                            Modifier
                                .padding(3.dp)
                                .height(36.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(bg)
                                .then(
                                    if (isSel)
                                        Modifier.border(2.dp, outline, RoundedCornerShape(10.dp))
                                    else Modifier,
                                )
                                .clickable {
                                    haptics.tick()
                                    // Tapping the already selected day clears the selection and
                                    // hides the tooltip.
                                    selected = if (selected == day) null else day
                                }
                        } else {
                            // Blank cells keep the same padding and height so every column lines
                            // up, but they cannot be clicked.
                            Modifier.padding(3.dp).height(36.dp)
                        }
                        Box(
                            modifier = Modifier.weight(1f).then(cellClick),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (inRange) {
                                val t = (values[day] / max).toFloat()
                                // Above t = 0.55 the tint's alpha exceeds about 0.60, so the label
                                // switches to white for contrast.
                                Text(
                                    text = (day + 1).toString(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (values[day] > 0 && t > 0.55f) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = if (selected == day) FontWeight.Bold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
