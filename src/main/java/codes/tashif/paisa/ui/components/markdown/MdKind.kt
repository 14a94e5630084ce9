package codes.tashif.paisa.ui.components.markdown

/** The formatting flavor parsed out of the source. */
enum class MdKind {
    BOLD,
    ITALIC,
    STRIKE,
    CODE,
    /**
     * Its link target is carried in MdSpan.url.
     */
    LINK,
    // Bare URL form.
    AUTOLINK,
}
