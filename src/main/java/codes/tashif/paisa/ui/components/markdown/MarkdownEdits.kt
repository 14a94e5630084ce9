package codes.tashif.paisa.ui.components.markdown

import kotlin.text.Regex

/** Pure markdown text-surgery for the note editor — no Compose. */
object MarkdownEdits {

    /** Toggle [mark] around the selection: remove it if already applied. */
    fun wrap(edit: MdEdit, mark: String): MdEdit {
        val (text, start, end) = edit
        val selected = text.substring(start, end)
        val m = mark.length
        // The outer check runs first, and start >= m keeps start - m in range. The closing marker
        // is removed before the opening one so the earlier offsets stay valid.
        return if (
            start >= m && text.startsWith(mark, start - m) && text.startsWith(mark, end) &&
                (!around(text, start, end, mark, 2) || around(text, start, end, mark, 3))
        ) {
            // markers sit just outside the selection: strip them
            val stripped = text.removeRange(end, end + m).removeRange(start - m, start)
            MdEdit(stripped, start - m, end - m)
        } else if (selected.length >= m * 2 && selected.startsWith(mark) && selected.endsWith(mark)) {
            // markers are inside the selection: strip them
            val inner = selected.substring(m, selected.length - m)
            MdEdit(text.replaceRange(start, end, inner), start, start + inner.length)
        } else {
            // The selection stays on the same content, e.g. "hi" at 0..2 with "**" gives "**hi**"
            // selected 2..4.
            MdEdit(text.replaceRange(start, end, mark + selected + mark), start + m, end + m)
        }
    }

    /** True when [mark] repeated [n] times sits on both sides of start..end. */
    private fun around(text: String, start: Int, end: Int, mark: String, n: Int): Boolean {
        val s = mark.repeat(n)
        return start >= s.length && text.startsWith(s, start - s.length) && text.startsWith(s, end)
    }

    /** `[label](url)` — a URL selection becomes the target, else the label. */
    fun link(edit: MdEdit): MdEdit {
        val (text, start, end) = edit
        val selected = text.substring(start, end)
        return if (selected.startsWith("http://") || selected.startsWith("https://")) {
            // The cursor lands inside the empty label brackets.
            MdEdit(text.replaceRange(start, end, "[](${selected})"), start + 1)
        } else {
            // E.g. "abc" at 0 gives "[abc]()" with the cursor at 6, between the parentheses.
            MdEdit(text.replaceRange(start, end, "[$selected]()"), start + selected.length + 3)
        }
    }

    /**
     * The task form is listed before the plain bullet, so "- [ ] " is matched as one marker.
     */
    private val MARKER = Regex("^(#{1,6} |> |[-*+] \\[[ xX]] |[-*+] |\\d{1,9}[.)] )")
    private val NUMBER = Regex("^\\d{1,9}[.)] ")

    /** Set a line prefix on the selected lines: add unless every selected line
     *  has it, remove when every selected line does. Normalizes other markers
     *  (heading → list swaps the prefix). */
    fun linePrefix(edit: MdEdit, prefix: String): MdEdit {
        val (text, start, end) = edit
        // At start 0 this searches from -1, finds nothing, and yields 0.
        val lineStart = text.lastIndexOf('\n', start - 1) + 1
        val rawEnd = text.indexOf('\n', end)
        val lineEnd = if (rawEnd < 0) text.length else rawEnd
        val lines = text.substring(lineStart, lineEnd).split("\n")
        val numbered = prefix == "1. "
        fun has(l: String) = if (numbered) NUMBER.containsMatchIn(l) else l.startsWith(prefix)
        val strip = lines.any { !has(it) } // some line lacks it → the command adds
        val newLines = lines.mapIndexed { i, l ->
            val bare = MARKER.replaceFirst(l, "")
            // Any existing marker is dropped first, so one block marker replaces another.
            // Numbering restarts at 1 for each line.
            if (strip) if (numbered) "${i + 1}. " + bare else prefix + bare else bare
        }
        val newBlock = newLines.joinToString("\n")
        // This shifts by the first line's length change. The clamp keeps a cursor that sat inside
        // a removed marker from moving before the line.
        val newStart = (start + newLines.first().length - lines.first().length).coerceAtLeast(lineStart)
        val newEnd = (end + newBlock.length - (lineEnd - lineStart)).coerceAtLeast(newStart)
        return MdEdit(text.replaceRange(lineStart, lineEnd, newBlock), newStart, newEnd)
    }

    /**
     * Continue the list on Enter: when the char to the left of the cursor is a
     * newline and the line before it is a list item, insert the marker/indent
     * (numbered lists increment) — or end the list if the item is empty.
     * Null = not a list continuation.
     */
    fun continueList(text: String, cursor: Int): MdEdit? {
        // The cursor == 0 check guards the text[cursor - 1] read.
        if (cursor == 0 || text[cursor - 1] != '\n') return null
        val prevStart = text.lastIndexOf('\n', cursor - 2) + 1
        val line = Markdown.listLine(text.substring(prevStart, cursor - 1)) ?: return null
        if (line.text.isBlank()) // empty item → end the list
            // Removes the empty item and its newline, leaving the cursor where the item began.
            return MdEdit(text.removeRange(prevStart, cursor), prevStart)
        // The last char is kept as the delimiter and the rest is incremented, e.g. "9)" becomes
        // "10)".
        val marker = if (line.marker[0].isDigit()) {
            "${line.marker.dropLast(1).toLong() + 1}${line.marker.last()}"
        } else line.marker
        // A task item continues as an unchecked task.
        val insert = line.indent + marker + " " + if (line.task != null) "[ ] " else ""
        return MdEdit(text.substring(0, cursor) + insert + text.substring(cursor), cursor + insert.length)
    }
}
