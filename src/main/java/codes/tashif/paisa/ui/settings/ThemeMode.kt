package codes.tashif.paisa.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One choice of Settings.themeMode, shared by the Appearance screen and the setup wizard.
 */
internal data class ThemeMode(val id: String, val label: String, val icon: ImageVector)

/** The stored ids PaisaApp reads: "light", "dark", anything else follows the system. */
internal val ThemeModes = listOf(
    ThemeMode("system", "System", Icons.Rounded.BrightnessAuto),
    ThemeMode("light", "Light", Icons.Rounded.LightMode),
    ThemeMode("dark", "Dark", Icons.Rounded.DarkMode),
)
