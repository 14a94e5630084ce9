/*
 * Supplies the Android versions of the platform UI hooks: back handling, keyboard visibility and
 * wallpaper-based dynamic colors. Both color functions return null below Android 12, so callers
 * must handle null.
 */
package codes.tashif.paisa.ui.platform

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource

// Android implementations of the platform UI hooks.

val isWebPlatform: Boolean = false

/**
 * Android 12 (API 31, S) added the dynamic color schemes and system accent resources used below.
 */
fun getDynamicColorSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

@Composable
fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
  BackHandler(enabled = enabled, onBack = onBack)
}

@Composable
fun dynamicColorScheme(darkTheme: Boolean): ColorScheme? {
  if (!getDynamicColorSupported()) return null
  val context = LocalContext.current
  return if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
}

@Composable
fun isImeVisible(): Boolean {
  return WindowInsets.isImeVisible
}

@Composable
fun dynamicAccentColor(): Color? {
  if (!getDynamicColorSupported()) return null
  // Reads a system accent tone from the first accent palette; this resource exists only from API
  // 31, which is why the version guard comes first.
  return colorResource(android.R.color.system_accent1_400)
}
