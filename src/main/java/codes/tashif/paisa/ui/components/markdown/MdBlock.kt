/*
 * Closed set of block kinds a parsed note is built from. Because it is sealed, a when over MdBlock
 * can cover every kind without an else. Rule holds no data, so it is a single object.
 */
package codes.tashif.paisa.ui.components.markdown

internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class ListItem(
        val indent: Int,
        val marker: String,
        val checked: Boolean?,
        val text: String,
        val line: Int,
    ) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Code(val text: String) : MdBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
    data object Rule : MdBlock
}
