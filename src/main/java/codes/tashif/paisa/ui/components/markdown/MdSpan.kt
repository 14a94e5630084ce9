package codes.tashif.paisa.ui.components.markdown

/**
 * A single styled span discovered in the source. `[start, end)` covers the
 * whole `**bold**` including the `**` markers; `[innerStart, innerEnd)` covers
 * just the content. For links, `url` is the link target.
 *
 * [children] carries any spans nested inside [innerStart, innerEnd).
 */
internal data class MdSpan(
    val kind: MdKind,
    val start: Int,
    val end: Int,
    val innerStart: Int,
    val innerEnd: Int,
    val url: String? = null,
    val children: List<MdSpan> = emptyList(),
)
