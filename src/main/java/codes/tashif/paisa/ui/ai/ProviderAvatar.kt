package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Api
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Round avatar for a provider row — its brand mark, tinted with the theme's
 * on-surface color.
 *
 * [configured] adds a border in the primary accent so the set-up providers
 * read at a glance. Custom rows have no mark, and providers without one fall
 * back to a Material glyph.
 */
@Composable
internal fun ProviderAvatar(
    providerId: String,
    modifier: Modifier = Modifier,
    custom: Boolean = false,
    configured: Boolean = false,
    size: Dp = 44.dp,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    // Ink is a key, so the mark is re-tinted when the theme changes. Custom rows skip the lookup
    // altogether.
    val logo = remember(providerId, ink, custom) {
        if (custom) null else ProviderLogos.forProvider(providerId, ink)
    }
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (configured) {
                    // When the row is not configured, the plain Modifier leaves the chain
                    // unchanged.
                    Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                } else {
                    Modifier
                },
            )
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The mark fills 52% of the circle, so the 44dp default gives about 22.9dp.
        val tile = size * 0.52f
        // A null logo, which covers every custom row, drops through to the Material glyph.
        logo?.let { Image(it, null, Modifier.size(tile)) }
            ?: Icon(
                imageVector = when {
                    custom -> Icons.Rounded.Dns
                    // This is reached only when RelayRoom has no logo of its own.
                    providerId == "relayroom" -> Icons.Rounded.Router
                    else -> Icons.Rounded.Api
                },
                contentDescription = null,
                modifier = Modifier.size(tile),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
    }
}

/**
 * The provider whose logo should stand for [modelId]. RelayRoom models with a
 * `<maker>/<model>` id carry their maker's mark; anything else represents itself.
 */
internal fun modelLogoProvider(providerId: String, modelId: String): String =
    if (providerId == "relayroom" && '/' in modelId) modelId.substringBefore('/') else providerId
