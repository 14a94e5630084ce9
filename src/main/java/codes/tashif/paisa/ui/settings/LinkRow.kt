package codes.tashif.paisa.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in AboutScreen's Project group. The url is opened through openUrl when the row is tapped.
 */
internal data class LinkRow(val icon: ImageVector, val title: String, val subtitle: String, val url: String)
