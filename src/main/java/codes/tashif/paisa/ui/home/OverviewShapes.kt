package codes.tashif.paisa.ui.home

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner shapes and spacing for the Overview tiles.
 */
object OverviewShapes {
    /** Hero tile shape. */
    val hero = RoundedCornerShape(topStart = 32.dp, topEnd = 28.dp, bottomStart = 12.dp, bottomEnd = 12.dp)

    /** Hero tile shape when it stands alone. */
    val heroAlone = RoundedCornerShape(32.dp, 28.dp, 28.dp, 28.dp)

    /** Chip shape. */
    val chip = RoundedCornerShape(topStart = 18.dp, topEnd = 8.dp, bottomStart = 8.dp, bottomEnd = 18.dp)

    /** Left tile of a two-tile row. */
    val leftTile = RoundedCornerShape(topStart = 12.dp, topEnd = 8.dp, bottomStart = 28.dp, bottomEnd = 12.dp)

    /** Right tile of a two-tile row. */
    val rightTile = RoundedCornerShape(topStart = 8.dp, topEnd = 12.dp, bottomStart = 12.dp, bottomEnd = 28.dp)

    /** Breakdown section shape. */
    val breakdown = RoundedCornerShape(16.dp)

    /** Spacing between sibling tiles. */
    val gap = 6.dp
}
