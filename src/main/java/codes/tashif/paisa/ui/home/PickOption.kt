package codes.tashif.paisa.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/** A selectable option with an id, a name, an optional subtitle and an icon. */
data class PickOption(val id: Int, val name: String, val subtitle: String?, val icon: ImageVector)
