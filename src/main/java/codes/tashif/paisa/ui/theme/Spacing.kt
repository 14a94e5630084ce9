/*
 * Defines the app's spacing scale and makes it available to composables through a composition
 * local. MaterialTheme.spacing reads that local.
 */
package codes.tashif.paisa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's spacing scale, smallest first. */
data class Spacing(
    val extraSmall: Dp = 4.dp,
    val smaller: Dp = 6.dp,
    val small: Dp = 8.dp,
    val medium: Dp = 16.dp,
    val larger: Dp = 20.dp,
    val large: Dp = 24.dp,
    val extraLarge: Dp = 32.dp,
)

/**
 * The default here applies wherever no theme provides a value. Reads of a static local are not
 * tracked one by one, so supplying a new value recomposes the whole provided subtree.
 */
val LocalSpacing = staticCompositionLocalOf { Spacing() }

val MaterialTheme.spacing: Spacing
    /**
     * Being read-only composable, this getter can be used inline in modifiers and arguments
     * without starting a group.
     */
    @Composable @ReadOnlyComposable get() = LocalSpacing.current
