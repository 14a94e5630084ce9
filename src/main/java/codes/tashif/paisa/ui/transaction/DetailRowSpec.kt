/*
 * Holds an icon, a label and a value for one detail row.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DetailRowSpec(val icon: ImageVector, val label: String, val value: String)
