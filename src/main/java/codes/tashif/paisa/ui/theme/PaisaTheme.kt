/*
 * Builds the app's Material colour scheme and installs it along with the spacing scale. For the
 * dynamic palette, PaisaTheme uses the wallpaper scheme when dynamicColorScheme returns one.
 * Otherwise paletteScheme tones a full scheme from the palette's hue and saturation. The optional
 * AMOLED and high-contrast adjustments are then applied, and the result goes to either the
 * expressive or the standard Material theme. The two adjustments change disjoint colour roles, so
 * their order does not affect the result.
 */
package codes.tashif.paisa.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import codes.tashif.paisa.ui.platform.dynamicColorScheme

/**
 * The app theme. [palette] picks the colours ([PaisaPalette.DYNAMIC] uses the wallpaper scheme
 * where the platform has one), [amoled] turns the dark background black, [highContrast] pushes
 * text and outlines to full contrast, and [expressive] switches to the Material 3 expressive theme.
 */
@Composable
fun PaisaTheme(
    darkTheme: Boolean,
    palette: PaisaPalette,
    expressive: Boolean,
    amoled: Boolean,
    highContrast: Boolean,
    content: @Composable () -> Unit,
) {
    // When dynamicColorScheme gives null, the DYNAMIC entry falls back to toning its own hue 215
    // and saturation 0.45.
    val dynamic = if (palette == PaisaPalette.DYNAMIC) dynamicColorScheme(darkTheme) else null
    var scheme = dynamic ?: paletteScheme(palette, darkTheme)
    // The AMOLED flag only acts in dark mode; a light scheme ignores it.
    if (darkTheme && amoled) scheme = scheme.amoled()
    if (highContrast) scheme = scheme.highContrast(darkTheme)
    // Spacing is provided with its default values, so every screen under the theme reads the same
    // scale.
    CompositionLocalProvider(LocalSpacing provides Spacing()) {
        if (expressive) {
            MaterialExpressiveTheme(colorScheme = scheme, motionScheme = MotionScheme.expressive(), content = content)
        } else {
            MaterialTheme(colorScheme = scheme, content = content)
        }
    }
}

/** The light or dark scheme toned from the palette's hue. */
internal fun paletteScheme(palette: PaisaPalette, dark: Boolean): ColorScheme {
    val h = palette.hue
    val s = palette.saturation
    // The hue is wrapped into 0–360 before Color.hsl is called. For example, PINK's tertiary hue
    // 335 + 60 = 395 becomes (395 + 360) % 360 = 35, and any hue from −360 up also lands in range.
    fun tone(lightness: Float, hue: Float = h, sat: Float = s) = Color.hsl((hue + 360f) % 360f, sat, lightness)
    // Tertiary sits 60° around the colour wheel from the primary hue, e.g. BLUE 215 gives 275.
    val th = h + 60f
    // Dark schemes put light accents (lightness 0.78–0.80) on near-black surfaces (0.05–0.20), and
    // the light branch mirrors this. Secondary keeps the primary hue at 35% of the palette
    // saturation, e.g. BLUE 0.55 becomes about 0.19. Neutrals use fixed low saturations, so
    // surfaces stay close to grey whatever the palette.
    return if (dark) {
        darkColorScheme(
            primary = tone(0.80f), onPrimary = tone(0.18f),
            primaryContainer = tone(0.30f), onPrimaryContainer = tone(0.90f),
            secondary = tone(0.78f, sat = s * 0.35f), onSecondary = tone(0.18f, sat = s * 0.35f),
            secondaryContainer = tone(0.28f, sat = s * 0.35f), onSecondaryContainer = tone(0.90f, sat = s * 0.35f),
            tertiary = tone(0.80f, th, s * 0.6f), onTertiary = tone(0.18f, th, s * 0.6f),
            tertiaryContainer = tone(0.30f, th, s * 0.6f), onTertiaryContainer = tone(0.90f, th, s * 0.6f),
            background = tone(0.07f, sat = 0.12f), onBackground = tone(0.90f, sat = 0.10f),
            surface = tone(0.07f, sat = 0.12f), onSurface = tone(0.90f, sat = 0.10f),
            surfaceVariant = tone(0.25f, sat = 0.12f), onSurfaceVariant = tone(0.78f, sat = 0.10f),
            surfaceContainerLowest = tone(0.05f, sat = 0.12f), surfaceContainerLow = tone(0.10f, sat = 0.12f),
            surfaceContainer = tone(0.12f, sat = 0.12f), surfaceContainerHigh = tone(0.16f, sat = 0.12f),
            surfaceContainerHighest = tone(0.20f, sat = 0.12f),
            outline = tone(0.58f, sat = 0.08f), outlineVariant = tone(0.30f, sat = 0.08f),
        )
    } else {
        // Light accents sit at lightness 0.40 with white text on them, and containers sit at 0.88
        // with dark 0.14 text. The lowest surface container is pure white.
        lightColorScheme(
            primary = tone(0.40f), onPrimary = Color.White,
            primaryContainer = tone(0.88f), onPrimaryContainer = tone(0.14f),
            secondary = tone(0.40f, sat = s * 0.35f), onSecondary = Color.White,
            secondaryContainer = tone(0.88f, sat = s * 0.35f), onSecondaryContainer = tone(0.14f, sat = s * 0.35f),
            tertiary = tone(0.40f, th, s * 0.6f), onTertiary = Color.White,
            tertiaryContainer = tone(0.88f, th, s * 0.6f), onTertiaryContainer = tone(0.14f, th, s * 0.6f),
            background = tone(0.98f, sat = 0.20f), onBackground = tone(0.10f, sat = 0.10f),
            surface = tone(0.98f, sat = 0.20f), onSurface = tone(0.10f, sat = 0.10f),
            surfaceVariant = tone(0.90f, sat = 0.15f), onSurfaceVariant = tone(0.30f, sat = 0.10f),
            surfaceContainerLowest = Color.White, surfaceContainerLow = tone(0.96f, sat = 0.15f),
            surfaceContainer = tone(0.94f, sat = 0.15f), surfaceContainerHigh = tone(0.92f, sat = 0.15f),
            surfaceContainerHighest = tone(0.90f, sat = 0.15f),
            outline = tone(0.48f, sat = 0.08f), outlineVariant = tone(0.80f, sat = 0.08f),
        )
    }
}

/** Black background and surfaces, with the containers kept a step above black. */
private fun ColorScheme.amoled(): ColorScheme = copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = lerp(surfaceContainerLow, Color.Black, 0.5f),
    surfaceContainer = lerp(surfaceContainer, Color.Black, 0.5f),
    surfaceContainerHigh = lerp(surfaceContainerHigh, Color.Black, 0.4f),
    surfaceContainerHighest = lerp(surfaceContainerHighest, Color.Black, 0.3f),
)

/** Text at full black or white, secondary text as strong as primary, outlines darkened. */
private fun ColorScheme.highContrast(dark: Boolean): ColorScheme {
    // Ink is the extreme opposite of the background. Container text moves 60% of the way toward it
    // and outlines move 60% or 40%, so those colours keep some of their tint.
    val ink = if (dark) Color.White else Color.Black
    return copy(
        onBackground = ink,
        onSurface = ink,
        onSurfaceVariant = ink,
        onPrimaryContainer = lerp(onPrimaryContainer, ink, 0.6f),
        onSecondaryContainer = lerp(onSecondaryContainer, ink, 0.6f),
        onTertiaryContainer = lerp(onTertiaryContainer, ink, 0.6f),
        outline = lerp(outline, ink, 0.6f),
        outlineVariant = lerp(outlineVariant, ink, 0.4f),
    )
}
