/*
 * Enumerates five motion kinds; NONE is declared first, so its ordinal is zero.
 */
package codes.tashif.paisa.ui.components

enum class TabMotion {
    NONE,
    WIGGLE,
    HOP,
    HALF_TURN,
    FULL_TURN,
}
