/*
 * Splits Markdown source into a flat list of MdBlock values line by line, and finds inline spans
 * (code, bold, strike, italic, links, bare URLs) in a block's text as MdSpan offsets into that
 * text. Block parsing comes first; inline parsing runs later on a block's text, strip uses the
 * span tree to drop markers, and plainText chains both to flatten a whole document. List items
 * keep their source line index, which toggleTask takes back to flip a checkbox in the original
 * source.
 */
package codes.tashif.paisa.ui.components.markdown

object Markdown {

    /**
     * Each branch leaves i on the last line it consumed, because the shared i++ at the bottom
     * steps past it. Branch order matters: `- - -` becomes a Rule before the list check sees it.
     * Plain lines are trimmed and buffered until a blank line or any other block flushes them as
     * one Paragraph.
     */
    internal fun parse(source: String): List<MdBlock> {
        val lines = source.lines()
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()

        fun flush() {
            if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(paragraph.joinToString("\n"))
            paragraph.clear()
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                isFence(line) -> {
                    flush()
                    val code = mutableListOf<String>()
                    // The opening fence line is skipped and its info string ignored. A later fence
                    // of either kind ends the block, and the bottom i++ passes that closing line;
                    // an unclosed fence takes the rest of the source.
                    i++
                    while (i < lines.size && !isFence(lines[i])) { code += lines[i]; i++ }
                    blocks += MdBlock.Code(code.joinToString("\n"))
                }
                line.isBlank() -> flush()
                headingLine(line) != null -> {
                    flush()
                    val (level, text) = headingLine(line)!!
                    blocks += MdBlock.Heading(level, text)
                }
                // A `---` under text is not read as a heading underline; it flushes the paragraph
                // and becomes a Rule.
                isRule(line) -> { flush(); blocks += MdBlock.Rule }
                line.trimStart().startsWith(">") -> {
                    flush()
                    val quote = mutableListOf<String>()
                    while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                        // Only the first `>` and one following space are removed, so a nested `>`
                        // stays in the quote text.
                        quote += lines[i].trimStart().removePrefix(">").removePrefix(" ")
                        i++
                    }
                    // Step back to the last quote line so the bottom i++ lands on the first line
                    // after the quote.
                    i--
                    blocks += MdBlock.Quote(quote.joinToString("\n"))
                }
                // A line with a pipe opens a table only when the next line is a delimiter row;
                // contains('-') is a cheap test before the regex.
                line.contains('|') && i + 1 < lines.size &&
                    lines[i + 1].contains('-') && TABLE_RULE.matches(lines[i + 1]) -> {
                    flush()
                    val header = cells(line)
                    val rows = mutableListOf<List<String>>()
                    // Skip the header and delimiter; rows run until a blank line or a line without
                    // a pipe.
                    i += 2
                    while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                        val row = cells(lines[i])
                        // Rows are fitted to the header width: with three header cells, `x | y`
                        // gives x, y and an empty cell, and extra cells are dropped.
                        rows += List(header.size) { c -> row.getOrElse(c) { "" } }
                        i++
                    }
                    blocks += MdBlock.Table(header, rows)
                    // i already points past the table, so the bottom i++ must not run.
                    continue
                }
                listLine(line) != null -> {
                    flush()
                    val item = listLine(line)!!
                    // Ordered markers are shown with a period, so `12)` becomes `12.`; every
                    // bullet marker becomes a dot.
                    val marker = if (item.marker.first().isDigit()) item.marker.dropLast(1) + "." else "•"
                    // Every two indent characters add a level (four spaces give 2, a tab counts as
                    // one), and the source index i is kept for toggleTask.
                    blocks += MdBlock.ListItem((item.indent.length / 2), marker,
                        item.checked, item.text, i)
                }
                else -> paragraph += line.trim()
            }
            i++
        }
        flush()
        return blocks
    }

    /** Flip the `[ ]`/`[x]` marker on the given source line, returning the new source. */
    fun toggleTask(source: String, line: Int): String {
        // line is the index parse stored on a ListItem; lines() also splits on CRLF, so the result
        // is rejoined with plain newlines. A missing line, a non-list line or an item without a
        // checkbox returns the source unchanged.
        val lines = source.lines().toMutableList()
        val raw = lines.getOrNull(line) ?: return source
        val item = listLine(raw) ?: return source
        val task = item.task ?: return source
        // The whitespace between marker and checkbox is whatever length is left after subtracting
        // the groups. For `- [ ] buy`: 9 - 0 - 1 - 4 - 3 = 1, so markerOffset = 0 + 1 + 1 = 2, the
        // `[`.
        val markerOffset = item.indent.length + item.marker.length +
            (raw.length - item.indent.length - item.marker.length - task.length - item.text.length)
        val toggled = buildString {
            append(raw, 0, markerOffset + 1)
            // A space becomes `x` and `x` or `X` becomes a space, so the example turns into `- [x]
            // buy`.
            append(if (raw[markerOffset + 1] == ' ') 'x' else ' ')
            append(raw, markerOffset + 2, raw.length)
        }
        lines[line] = toggled
        return lines.joinToString("\n")
    }

    // ---- Inline parsing ------------------------------------------------------

    /**
     * Scan [from]..[to] for inline spans, left to right. Recurses
     * into emphasis and link labels so nesting works without a full grammar engine.
     */
    internal fun spans(text: String, from: Int = 0, to: Int = text.length): List<MdSpan> {
        // found holds only top-level spans; nested ones sit in each span's children, and every
        // offset indexes the full text.
        val found = mutableListOf<MdSpan>()
        var i = from
        scan@ while (i < to) {
            when (text[i]) {
                '\\' -> { i += 2; continue@scan }          // escaped character is literal
                '`' -> {
                    // Code needs a non-empty body and a closer inside the range, otherwise the
                    // backtick stays literal; its body is not scanned further.
                    val close = text.indexOf('`', i + 1)
                    if (close > i + 1 && close < to) {
                        found += MdSpan(MdKind.CODE, i, close + 1, i + 1, close)
                        i = close + 1; continue@scan
                    }
                }
                '*', '_', '~' -> {
                    val ch = text[i]
                    if (i + 1 < to && text[i + 1] == ch && ch in "*_~") {
                        val end = closingDouble(text, ch, i + 2, to)
                        if (end >= 0) {
                            val kind = if (ch == '~') MdKind.STRIKE else MdKind.BOLD
                            val children = spans(text, i + 2, end)
                            found += MdSpan(kind, i, end + 2, i + 2, end, children = children)
                            i = end + 2; continue@scan
                        }
                        i += 2; continue@scan       // unmatched `**`: skip both, stay literal
                    }
                    // A lone `~` has no branch here and stays literal.
                    if (ch == '*' || ch == '_') {
                        // `_` inside an alphanumeric word (snake_case) is literal, not emphasis.
                        val snake = ch == '_' && i > from && text[i - 1].isLetterOrDigit()
                        val end = if (snake) -1 else closingSingle(text, ch, i + 1, to)
                        if (end >= 0) {
                            val children = spans(text, i + 1, end)
                            found += MdSpan(MdKind.ITALIC, i, end + 1, i + 1, end, children = children)
                            i = end + 1; continue@scan
                        }
                    }
                }
                '[' -> {
                    // A link needs a non-empty label without line breaks and a non-empty URL
                    // without whitespace, all inside the range; the label is scanned recursively.
                    val mid = text.indexOf("](", i + 1)
                    val close = if (mid > i + 1 && mid < to) text.indexOf(')', mid + 2) else -1
                    if (close > mid + 2 && close < to &&
                        !text.substring(mid + 2, close).any { it.isWhitespace() } &&
                        !text.substring(i, mid).contains('\n')) {
                        val children = spans(text, i + 1, mid)
                        val url = text.substring(mid + 2, close)
                        found += MdSpan(MdKind.LINK, i, close + 1, i + 1, mid, url, children)
                        i = close + 1; continue@scan
                    }
                }
                'h' -> {
                    // A bare URL must start at a word boundary and runs to whitespace, `<` or `>`.
                    if ((text.startsWith("http://", i) || text.startsWith("https://", i)) &&
                        (i == from || !text[i - 1].isLetterOrDigit())) {
                        var end = i
                        while (end < to && !text[end].isWhitespace() && text[end] !in "<>") end++
                        // Trailing sentence punctuation is not part of the URL.
                        while (end > i && text[end - 1] in ".,;:!?)") end--
                        if (end > i + 8) {
                            val url = text.substring(i, end)
                            found += MdSpan(MdKind.AUTOLINK, i, end, i, end, url)
                            i = end; continue@scan
                        }
                    }
                }
            }
            i++
        }
        return found
    }

    /**
     * Returns the index of the first character of the closing pair, or -1. The opener must not be
     * followed by whitespace, the closer must not follow whitespace, and the search starts one
     * past from, so the body has at least one character.
     */
    private fun closingDouble(text: String, ch: Char, from: Int, to: Int): Int {
        if (from >= to || text[from].isWhitespace()) return -1
        var i = from + 1
        while (i + 1 < to) {
            if (text[i] == ch && text[i + 1] == ch && !text[i - 1].isWhitespace()) {
                // Prefer the run's end: `**bold***` closes on the last two.
                return if (i + 2 < to && text[i + 2] == ch) i + 1 else i
            }
            i++
        }
        return -1
    }

    /**
     * Returns the index of the closing single marker, or -1; the body has at least one character
     * and must not start with whitespace.
     */
    private fun closingSingle(text: String, ch: Char, from: Int, to: Int): Int {
        var i = from
        if (i >= to || text[i].isWhitespace()) return -1
        while (++i < to) {
            if (text[i] == ch) {
                if (i + 1 < to && text[i + 1] == ch) {          // skip a `**…**` run
                    val end = closingDouble(text, ch, i + 2, to)
                    // A matched inner pair is jumped past whole, so `*a **b** c*` closes on the
                    // last `*`; an unmatched pair is passed over as two literal markers.
                    i = if (end >= 0) end + 1 else i + 1; continue
                }
                // A `_` followed by a letter or digit sits inside a word and cannot close.
                val snake = ch == '_' && i + 1 < to && text[i + 1].isLetterOrDigit()
                if (!text[i - 1].isWhitespace() && !snake) return i
            }
        }
        return -1
    }

    /** Text of [from]..[to] with the markers of [spans] removed and escapes resolved. */
    internal fun strip(text: String, from: Int = 0, to: Int = text.length, spans: List<MdSpan> = spans(text, from, to)): String {
        // Text between spans is unescaped; code and bare URLs are copied verbatim, while other
        // spans recurse with their stored children so nested markers go too. A link keeps its
        // label and loses its URL.
        val out = StringBuilder()
        var i = from
        for (span in spans) {
            out.append(unescape(text.substring(i, span.start)))
            when (span.kind) {
                MdKind.CODE, MdKind.AUTOLINK -> out.append(text, span.innerStart, span.innerEnd)
                else -> out.append(strip(text, span.innerStart, span.innerEnd, span.children))
            }
            i = span.end
        }
        out.append(unescape(text.substring(i, to)))
        return out.toString()
    }

    /**
     * Remove backslash escapes in front of characters that are neither letters, digits nor spaces.
     */
    fun unescape(text: String): String {
        if ('\\' !in text) return text
        return buildString {
            var i = 0
            while (i < text.length) {
                // `\*` gives `*`, a backslash before a letter keeps both characters, and two
                // backslashes give one, since the escaped backslash is appended and stepped over.
                if (text[i] == '\\' && i + 1 < text.length && !text[i + 1].isLetterOrDigit() && text[i + 1] != ' ') {
                    i++                          // drop the backslash, keep the escaped char
                }
                append(text[i])
                i++
            }
        }
    }

    /** Flat text of [source] with block and inline markup removed. */
    fun plainText(source: String): String = parse(source).mapNotNull {
        // Newlines inside paragraphs, quotes and code become spaces, table cells are read header
        // first and then row by row, and rules yield nothing; blank pieces are filtered before
        // joining with spaces.
        when (it) {
            is MdBlock.Heading -> strip(it.text)
            is MdBlock.Paragraph -> strip(it.text.replace('\n', ' '))
            is MdBlock.ListItem -> strip(it.text)
            is MdBlock.Quote -> strip(it.text.replace('\n', ' '))
            is MdBlock.Code -> it.text.replace('\n', ' ')
            is MdBlock.Table -> (it.header + it.rows.flatten()).joinToString(" ") { c -> strip(c) }
            MdBlock.Rule -> null
        }
    }.filter { it.isNotBlank() }.joinToString(" ")

    // ---- Line-level parsing ---------------------------------------------------------------

    class ListLine(val indent: String, val marker: String, val task: String?, val text: String) {
        // null for items without a checkbox; true for `[x]` or `[X]`, since position 1 of the task
        // group is the box.
        val checked: Boolean? get() = task?.let { it[1] != ' ' }
        // Only meaningful for the line this was parsed from: the length of indent, marker, spacing
        // and checkbox before the text.
        fun prefixLength(line: String): Int = line.length - text.length
    }

    fun listLine(line: String): ListLine? {
        // The task group keeps its trailing whitespace, which toggleTask's offset arithmetic
        // needs; an empty group becomes null.
        val m = LIST.matchEntire(line) ?: return null
        return ListLine(m.groupValues[1], m.groupValues[2],
            m.groupValues[3].takeIf(String::isNotEmpty), m.groupValues[4])
    }

    /** `(level, text)` for an ATX heading line (up to three leading spaces, closing hashes trimmed). */
    fun headingLine(line: String): Pair<Int, String>? {
        // Level is the hash count, so `## Title ##` gives (2, Title); whitespace must follow the
        // hashes, so `#tag` is no heading.
        val m = HEADING.matchEntire(line) ?: return null
        return m.groupValues[1].length to m.groupValues[2]
    }

    fun isFence(line: String): Boolean {
        val trimmed = line.trimStart()
        return trimmed.startsWith("```") || trimmed.startsWith("~~~")
    }

    fun isRule(line: String): Boolean {
        // Only spaces are removed, so `- - -` and `***` count but `-*-` or two dashes do not.
        val compact = line.filterNot { it == ' ' }
        return compact.length >= 3 && compact[0] in "-*_" && compact.all { it == compact[0] }
    }

    /**
     * One outer pipe on each side is dropped before splitting, so `| a | b |` gives a and b.
     */
    private fun cells(line: String): List<String> = line.trim()
        .removePrefix("|").removeSuffix("|").split("|").map(String::trim)

    /**
     * Groups are indent, marker (a bullet or up to nine digits with `.` or `)`), an optional
     * checkbox with its trailing whitespace, and the text.
     */
    private val LIST = Regex("""^(\s*)([-*+]|\d{1,9}[.)])\s+(\[[ xX]]\s+)?(.*)$""")
    private val HEADING = Regex("""^ {0,3}(#{1,6})\s+(.*?)(?:\s+#*)?\s*$""")
    /** `---|---` style table delimiter row. */
    private val TABLE_RULE = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")
}
