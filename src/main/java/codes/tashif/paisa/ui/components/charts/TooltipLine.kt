/*
 * Immutable tooltip row holding a Color, a nullable label and its value as text.
 */
package codes.tashif.paisa.ui.components.charts

import androidx.compose.ui.graphics.Color

data class TooltipLine(val color: Color, val label: String?, val value: String)
