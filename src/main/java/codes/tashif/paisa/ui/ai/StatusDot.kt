/*
 * Draws a fixed 8 dp circle whose colour shows a two-state flag.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A small dot: filled primary when [active], outline colour otherwise. */
@Composable
fun StatusDot(active: Boolean, modifier: Modifier = Modifier) {
    // The 8 dp size and circular background are added after the caller's modifier, and the colour
    // is read from the current theme on each recomposition.
    Box(
        modifier
            .size(8.dp)
            .background(if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape),
    )
}
