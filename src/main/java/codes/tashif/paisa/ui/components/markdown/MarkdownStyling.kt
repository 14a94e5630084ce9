/*
 * Applies markdown styling over the unchanged source text for the editor. filter passes the raw
 * string to styled and pairs the result with an identity offset mapping. styled walks the text one
 * line at a time, keeping a running offset into the source and an open-fence flag that carries
 * across lines. Each line gets at most one block style, and the range after any block marker goes
 * to Markdown.spans, whose nested spans styledInline applies.
 */
package codes.tashif.paisa.ui.components.markdown

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em

/**
 * Live decoration for the note editor — source markdown shown styled, markers
 * and all, with no text transformation (the mapping is the identity, so cursor
 * and selection sync stay trivial). Block markers get dim markers + styled
 * content; inline spans delegate to [Markdown]'s span model.
 */
class MarkdownStyling(private val colors: MdColors) : VisualTransformation {

    override fun filter(text: AnnotatedString) =
        TransformedText(styled(text.text), OffsetMapping.Identity)

    /**
     * The source is appended before any style, so every range added below indexes straight into
     * it.
     */
    fun styled(source: String): AnnotatedString = buildAnnotatedString {
        append(source)
        val dim = SpanStyle(color = colors.dim)
        val mono = SpanStyle(fontFamily = FontFamily.Monospace)
        // This is the start index of the current line within source. The split drops each '\n', so
        // the step at the end of the loop adds one back to stay aligned.
        var offset = 0
        var inFence = false
        source.split('\n').forEach { line ->
            val lineEnd = offset + line.length
            val head = Markdown.headingLine(line)
            val list = Markdown.listLine(line)
            // where inline styling of this line begins (after any block marker)
            var contentStart = offset
            // Only the first matching branch runs, so the fence checks come before the heading and
            // list checks. A line like '# x' inside a fence stays monospace instead of becoming a
            // heading.
            when {
                Markdown.isFence(line) -> {
                    inFence = !inFence
                    addStyle(dim, offset, lineEnd)
                    contentStart = lineEnd
                }
                inFence -> {
                    addStyle(mono, offset, lineEnd)
                    contentStart = lineEnd
                }
                head != null -> {
                    // For "  ## Title" at offset 0, indexOf('#') is 2 and head.first is 2, so
                    // markerEnd is 4. The indent and hashes are dimmed while the whole line is
                    // bold.
                    val markerEnd = offset + line.indexOf('#') + head.first
                    addStyle(dim, offset, markerEnd)
                    addStyle(
                        style = SpanStyle(
                            fontSize = if (head.first <= 2) 1.2.em else 1.08.em,
                            fontWeight = FontWeight.Bold,
                        ),
                        start = offset,
                        end = lineEnd,
                    )
                    contentStart = markerEnd
                }
                Markdown.isRule(line) -> {
                    addStyle(dim, offset, lineEnd)
                    contentStart = lineEnd
                }
                line.trimStart().startsWith(">") -> {
                    val markerEnd = offset + line.indexOf('>') + 1
                    addStyle(dim, offset, markerEnd)
                    addStyle(SpanStyle(color = colors.dim.copy(alpha = 0.9f)), markerEnd, lineEnd)
                    contentStart = markerEnd
                }
                list != null -> {
                    val markerEnd = offset + list.prefixLength(line)
                    addStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold), offset, markerEnd)
                    // checked is compared with true, so an item whose checked is null or false
                    // gets no strike-through.
                    if (list.checked == true) {
                        addStyle(
                            SpanStyle(color = colors.dim, textDecoration = TextDecoration.LineThrough),
                            markerEnd, lineEnd,
                        )
                    }
                    contentStart = markerEnd
                }
            }
            // This is skipped when a block branch consumed the whole line or the line is empty, so
            // Markdown.spans only sees a non-empty range.
            if (contentStart < lineEnd) {
                styledInline(dim, Markdown.spans(source, contentStart, lineEnd))
            }
            offset = lineEnd + 1 // skip the '\n'
        }
    }

    private fun AnnotatedString.Builder.styledInline(dim: SpanStyle, spans: List<MdSpan>) {
        for (span in spans) {
            // Delimiters outside the inner range are dimmed and the span kind's style covers the
            // inner text. Children recurse, so nested styles stack on top.
            if (span.innerStart > span.start) addStyle(dim, span.start, span.innerStart)
            if (span.end > span.innerEnd) addStyle(dim, span.innerEnd, span.end)
            addStyle(span.kind.style(colors), span.innerStart, span.innerEnd)
            styledInline(dim, span.children)
        }
    }
}
