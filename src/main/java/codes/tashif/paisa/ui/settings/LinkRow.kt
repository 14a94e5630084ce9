package codes.tashif.paisa.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in LinkRow.kt can use it.
 */
private data class LinkRow(val icon: ImageVector, val title: String, val subtitle: String, val url: String)
