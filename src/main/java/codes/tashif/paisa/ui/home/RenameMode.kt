package codes.tashif.paisa.ui.home

/** Rename strategy. [label] is the display text. */
enum class RenameMode(val label: String) {
    /**
     * Declaration order fixes each entry's ordinal and its place in entries.
     */
    SAME("Same name"),
    REPLACE("Find & replace"),
    AFFIX("Add text"),
}
