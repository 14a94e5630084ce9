package codes.tashif.paisa.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Where a row sits in a group of rows drawn as one rounded block. */
enum class GroupPosition { First, Middle, Last, Single }

/** The position of row [index] in a group of [count] rows; a group of one is [GroupPosition.Single]. */
fun groupPositionOf(index: Int, count: Int): GroupPosition = when {
    count <= 1 -> GroupPosition.Single
    index == 0 -> GroupPosition.First
    index >= count - 1 -> GroupPosition.Last
    else -> GroupPosition.Middle
}

private val OuterCorner = 24.dp
private val InnerCorner = 6.dp

/** Large corners on the group's outer edges, small ones where rows meet. */
fun groupShape(position: GroupPosition): Shape = when (position) {
    GroupPosition.First -> RoundedCornerShape(OuterCorner, OuterCorner, InnerCorner, InnerCorner)
    GroupPosition.Middle -> RoundedCornerShape(InnerCorner)
    GroupPosition.Last -> RoundedCornerShape(InnerCorner, InnerCorner, OuterCorner, OuterCorner)
    GroupPosition.Single -> RoundedCornerShape(OuterCorner)
}

/** Tonal container colours that cycle primary, secondary, tertiary by [index]. */
@Composable
@ReadOnlyComposable
fun rowTone(index: Int): RowTone {
    val c = MaterialTheme.colorScheme
    return when (Math.floorMod(index, 3)) {
        0 -> RowTone(c.primaryContainer, c.onPrimaryContainer)
        1 -> RowTone(c.secondaryContainer, c.onSecondaryContainer)
        else -> RowTone(c.tertiaryContainer, c.onTertiaryContainer)
    }
}
