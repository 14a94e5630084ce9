/*
 * Holds one filter menu entry: id, label, icon and an optional type.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

data class FilterMenuOption(
    val id: Int,
    val name: String,
    val icon: ImageVector,
    val type: String? = null,
)
