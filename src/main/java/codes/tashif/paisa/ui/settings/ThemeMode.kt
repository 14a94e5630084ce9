package codes.tashif.paisa.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in ThemeMode.kt can use it.
 */
private data class ThemeMode(val id: String, val label: String, val icon: ImageVector)
