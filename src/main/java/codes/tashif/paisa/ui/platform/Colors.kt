package codes.tashif.paisa.ui.platform

import androidx.compose.ui.graphics.Color

/**
 * Parses a color string. Accepts `#RRGGBB` or `#AARRGGBB` (hex digits in any case)
 * and a set of named colors (case-insensitive).
 * Throws [IllegalArgumentException] for anything unrecognized.
 */
fun parseColor(text: String): Color {
    if (text.startsWith("#")) {
        val hex = text.substring(1)
        // Text after "#" that is not hex throws here, before the length check.
        val value = hex.toLongOrNull(16) ?: throw IllegalArgumentException("Unknown color")
        // Only 6 or 8 digits are accepted, so 3-digit shorthand throws.
        return when (hex.length) {
            // Opaque alpha is added, so "#336699" becomes 0xFF336699.
            6 -> Color(0xFF000000 or value)
            // The alpha comes first, so "#80FF0000" is half-transparent red.
            8 -> Color(value)
            else -> throw IllegalArgumentException("Unknown color")
        }
    }
    // Lowercased, so "Navy" and "NAVY" both match. Spelling aliases share one value.
    val argb = NAMED[text.lowercase()] ?: throw IllegalArgumentException("Unknown color")
    return Color(argb)
}

// Named colors (ARGB, fully opaque).
private val NAMED: Map<String, Long> = mapOf(
    "black" to 0xFF000000,
    "white" to 0xFFFFFFFF,
    "red" to 0xFFFF0000,
    "green" to 0xFF00FF00,
    "blue" to 0xFF0000FF,
    "yellow" to 0xFFFFFF00,
    "cyan" to 0xFF00FFFF,
    "aqua" to 0xFF00FFFF,
    "magenta" to 0xFFFF00FF,
    "fuchsia" to 0xFFFF00FF,
    "gray" to 0xFF888888,
    "grey" to 0xFF888888,
    "lightgray" to 0xFFCCCCCC,
    "lightgrey" to 0xFFCCCCCC,
    "darkgray" to 0xFF444444,
    "darkgrey" to 0xFF444444,
    "silver" to 0xFFC0C0C0,
    "lime" to 0xFF00FF00,
    "olive" to 0xFF808000,
    "maroon" to 0xFF800000,
    "purple" to 0xFF800080,
    "teal" to 0xFF008080,
    "navy" to 0xFF000080,
)
