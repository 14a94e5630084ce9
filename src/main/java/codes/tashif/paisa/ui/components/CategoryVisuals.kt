package codes.tashif.paisa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CategoryBadge(
    iconName: String?,
    categoryName: String,
    colorHex: String?,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp
) {
    // When color returns null for colorHex, the badge takes the theme's primaryContainer.
    val bg = CategoryVisuals.color(colorHex)
        ?: MaterialTheme.colorScheme.primaryContainer
    Box(
        modifier = modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (CategoryVisuals.isEmoji(iconName)) {
            // Half the badge diameter, converted through the current density so the emoji keeps
            // its size under any user font scale: 44dp gives a 22dp glyph. It stays on one line
            // and never wraps.
            Text(
                text = iconName.orEmpty(),
                fontSize = with(LocalDensity.current) {
                    (size * 0.5f).toSp()
                },
                softWrap = false,
                maxLines = 1
            )
        } else {
            // The icon fills 48% of the badge, about 21dp at 44dp.
            Icon(
                imageVector = CategoryVisuals.icon(iconName, categoryName),
                contentDescription = null,
                modifier = Modifier.size(size * 0.48f),
                tint = Color.Black.copy(alpha = 0.62f)
            )
        }
    }
}
