package codes.tashif.paisa.ui.components.markdown

import androidx.compose.ui.graphics.Color

/**
 * Constructor is internal, so only this module can build a palette.
 */
class MdColors internal constructor(
    /** Link color. */
    val link: Color,
    /** Code span background. */
    val codeBackground: Color,
    /** Dimmed color. */
    val dim: Color,
    /** Accent color. */
    val accent: Color,
)
