package codes.tashif.paisa.ui.ai

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Provider marks for [ProviderAvatar]. The app ships no brand artwork, so every provider gets
 * null, which [ProviderAvatar] draws as its Material glyph.
 */
object ProviderLogos {
    @Suppress("UNUSED_PARAMETER")
    fun forProvider(providerId: String, ink: Color): ImageVector? = null
}
