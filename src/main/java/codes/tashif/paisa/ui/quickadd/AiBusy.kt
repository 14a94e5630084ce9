/*
 * Three values naming which AI step is busy: drafting, refining or saving.
 */
package codes.tashif.paisa.ui.quickadd

enum class AiBusy { DRAFTING, REFINING, SAVING }
