package codes.tashif.paisa.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A bottom-navigation tab: label, icon and the motion it plays.
 */
data class NavTab(val label: String, val icon: ImageVector, val motion: TabMotion = TabMotion.NONE)
