package codes.tashif.paisa.ui.theme

/**
 * The colour palettes a user can pick. [id] is what Settings.colorPalette stores. Each palette is
 * a hue (degrees) and saturation the schemes are toned from; [DYNAMIC] takes the wallpaper colours
 * where the platform has them and its own hue otherwise.
 */
enum class PaisaPalette(val id: String, val label: String, val hue: Float, val saturation: Float) {
    DYNAMIC("dynamic", "Dynamic", 215f, 0.45f),
    BLUE("blue", "Blue", 215f, 0.55f),
    GREEN("green", "Green", 145f, 0.45f),
    TEAL("teal", "Teal", 175f, 0.50f),
    PURPLE("purple", "Purple", 265f, 0.45f),
    PINK("pink", "Pink", 335f, 0.50f),
    ORANGE("orange", "Orange", 25f, 0.65f);

    companion object {
        /** A null or unknown id gives [DYNAMIC]. */
        fun fromId(id: String?): PaisaPalette = entries.firstOrNull { it.id == id } ?: DYNAMIC
    }
}
