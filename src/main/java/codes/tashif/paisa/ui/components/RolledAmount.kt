package codes.tashif.paisa.ui.components

/**
 * One frame of a rolling amount: the text to show and the numeric amount.
 */
private data class RolledAmount(val text: String?, val amount: Double)
