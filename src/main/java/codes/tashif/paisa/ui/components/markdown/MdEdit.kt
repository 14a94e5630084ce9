package codes.tashif.paisa.ui.components.markdown

/**
 * Editor state: the [text] together with the selection `[start, end)`.
 * An empty selection has `start == end`.
 */
data class MdEdit(
    val text: String,
    val start: Int,
    val end: Int = start,
)
