package codes.tashif.paisa.ui.debts.split

/**
 * How a debt is shared.
 */
enum class SplitMode { EQUAL, CUSTOM, PERCENT, ITEMS }
