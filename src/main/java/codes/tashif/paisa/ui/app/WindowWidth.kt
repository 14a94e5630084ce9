/*
 * Four window width classes, narrowest first, that windowWidth() picks by dp breakpoints.
 */
package codes.tashif.paisa.ui.app

enum class WindowWidth { COMPACT, MEDIUM, EXPANDED, LARGE }
