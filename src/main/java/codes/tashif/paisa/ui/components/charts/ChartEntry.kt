/*
 * Immutable chart data point holding a label, a Double value and a Compose Color.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.ui.graphics.Color

data class ChartEntry(val label: String, val value: Double, val color: Color)
