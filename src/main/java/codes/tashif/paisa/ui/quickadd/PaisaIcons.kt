package codes.tashif.paisa.ui.quickadd

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.ui.graphics.vector.ImageVector

/** The voice controls' icons (the same Material symbols as ComposableSingletons_VoiceUi). */
object PaisaIcons {
    val voiceDelete: ImageVector get() = Icons.Rounded.Close
    val voiceCheck: ImageVector get() = Icons.Rounded.Check
    val voiceRemove: ImageVector get() = Icons.Rounded.Close
}

/** The Material symbol [icon] as drawn by [androidx.compose.material3.Icon]. */
fun paisaMaterialSymbol(icon: ImageVector): ImageVector = icon
