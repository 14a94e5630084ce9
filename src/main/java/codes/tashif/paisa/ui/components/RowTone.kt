package codes.tashif.paisa.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Container + content colour pair for tinted composables.
 */
data class RowTone(val container: Color, val content: Color)
