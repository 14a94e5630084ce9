/*
 * Turns a markdown string into Compose UI. Markdown.parse splits the source into blocks, and
 * MarkdownText lays out each block according to its kind. renderInline turns each block's inline
 * text into an AnnotatedString by walking Markdown.spans recursively through emit. Inline styles
 * come from MdKind.style, which is fed by an MdColors built once per color scheme in mdColors.
 * Checkboxes never change the source themselves; they hand their source line to the caller through
 * onToggleTask.
 */
package codes.tashif.paisa.ui.components.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun mdColors(): MdColors {
    val scheme = MaterialTheme.colorScheme
    // Keyed on the scheme instance, so MdColors is rebuilt only when the color scheme changes,
    // such as on a theme switch.
    return remember(scheme) {
        MdColors(
            scheme.primary,
            scheme.surfaceContainerHighest,
            scheme.onSurfaceVariant.copy(alpha = 0.55f),
            scheme.primary,
        )
    }
}

/** The SpanStyle for one inline construct. */
fun MdKind.style(colors: MdColors): SpanStyle = when (this) {
    MdKind.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
    MdKind.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
    MdKind.STRIKE -> SpanStyle(textDecoration = TextDecoration.LineThrough)
    // This uses the same codeBackground as fenced code blocks and the table header row, so inline
    // code matches them.
    MdKind.CODE -> SpanStyle(
        fontFamily = FontFamily.Monospace,
        background = colors.codeBackground,
    )
    // Both link kinds share one style, and emit passes it through TextLinkStyles on the link
    // annotation instead of through withStyle.
    MdKind.LINK, MdKind.AUTOLINK -> SpanStyle(
        color = colors.link,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * Walks the given spans over `[from, to)`, appending the plain text between
 * styled regions and recursing into the styled regions' children — so
 * `**a _b_ c**` renders `b` both bold and italic.
 */
private fun emit(
    builder: AnnotatedString.Builder,
    s: String,
    colors: MdColors,
    from: Int,
    to: Int,
    spans: List<MdSpan>,
) {
    // Cursor marks the end of the last consumed span. The spans must be sorted by start, must not
    // overlap and must lie inside the range, or substring(cursor, span.start) throws when a start
    // falls before the cursor.
    var cursor = from
    for (span in spans) {
        // Only the plain gaps between spans are unescaped. Code content is appended raw, so a
        // backslash inside backticks stays visible.
        builder.append(Markdown.unescape(s.substring(cursor, span.start)))
        val url = span.url
        if (span.kind == MdKind.CODE) {
            builder.withStyle(span.kind.style(colors)) {
                // Copies the inner characters without unescaping or recursing, so markers inside
                // code stay literal: `**x**` shows its asterisks.
                append(s, span.innerStart, span.innerEnd)
            }
        } else if (url != null) {
            // pushLink returns the index that pop needs to close exactly this link annotation.
            val linkIndex = builder.pushLink(LinkAnnotation.Url(url, TextLinkStyles(span.kind.style(colors))))
            // The finally block pops the link even if the nested emit throws, which keeps the
            // builder's style stack balanced.
            try {
                // A bare autolink shows its URL; explicit [text](url) keeps its
                // inline formatting.
                if (span.kind == MdKind.AUTOLINK) {
                    // Appends the url itself rather than the source text between innerStart and
                    // innerEnd.
                    builder.append(url)
                } else {
                    emit(builder, s, colors, span.innerStart, span.innerEnd, span.children)
                }
            } finally {
                builder.pop(linkIndex)
            }
        } else {
            builder.withStyle(span.kind.style(colors)) {
                // Recursing with only this span's children and inner range stacks the styles. In
                // `**a _b_ c**`, the BOLD span's child ITALIC span is emitted inside the bold
                // style.
                emit(builder, s, colors, span.innerStart, span.innerEnd, span.children)
            }
        }
        // Jumping to span.end skips the closing delimiter, such as `**`, so delimiters are never
        // appended.
        cursor = span.end
    }
    // Adds the tail after the last span. With no spans at all, the whole range comes out as
    // unescaped plain text.
    builder.append(Markdown.unescape(s.substring(cursor, to)))
}

/** Renders one block's inline text into an [AnnotatedString]. */
fun renderInline(text: String, colors: MdColors): AnnotatedString = buildAnnotatedString {
    // The top-level call covers the whole string. Spans are recomputed on every call because
    // nothing here remembers them.
    emit(this, text, colors, 0, text.length, Markdown.spans(text))
}

/**
 * Renders `source`, a markdown string, as styled blocks. Plain text still
 * renders as plain text.
 *
 * [onToggleTask] makes GFM checkboxes tappable: it receives the source line an
 * item sits on, so the caller can flip the `- [ ]`/`- [x]` marker in the
 * source and save it back. Pass null to render checkboxes read-only.
 */
@Composable
fun MarkdownText(
    source: String,
    modifier: Modifier = Modifier,
    onToggleTask: ((Int) -> Unit)? = null,
) {
    val colors = mdColors()
    // Only block parsing is remembered per source. renderInline still runs for each block on every
    // recomposition.
    val blocks = remember(source) { Markdown.parse(source) }
    val typography = MaterialTheme.typography
    val scheme = MaterialTheme.colorScheme

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (block in blocks) when (block) {
            is MdBlock.Heading -> {
                val text = renderInline(block.text, colors)
                // Levels 1 and 2 get their own styles. Every other level value falls back to
                // titleSmall.
                val style = when (block.level) {
                    1 -> typography.titleLarge
                    2 -> typography.titleMedium
                    else -> typography.titleSmall
                }
                Text(text = text, style = style, fontWeight = FontWeight.SemiBold)
            }
            is MdBlock.Paragraph -> {
                Text(text = renderInline(block.text, colors), style = typography.bodyLarge)
            }
            is MdBlock.ListItem -> {
                val checked = block.checked
                // Nesting is indent × 16dp, so indent 2 gives 32dp of start padding.
                Row(
                    modifier = Modifier.padding(start = (block.indent * 16).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null checked means an ordinary item. Its marker sits in a fixed 24dp
                    // column so the item text lines up across items.
                    if (checked == null) {
                        Text(
                            text = block.marker,
                            style = typography.bodyLarge,
                            color = colors.accent,
                            modifier = Modifier.width(24.dp),
                        )
                    } else {
                        // Clipping before clickable keeps the ripple inside the rounded corners.
                        // The click handler is attached only when onToggleTask is non-null, and it
                        // passes block.line so the caller can find the marker in the source.
                        Icon(
                            imageVector = if (checked) Icons.Rounded.CheckBox
                                else Icons.Rounded.CheckBoxOutlineBlank,
                            contentDescription = if (checked) "Done" else "Not done",
                            tint = if (checked) colors.accent else scheme.onSurfaceVariant,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(22.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .then(
                                    if (onToggleTask != null)
                                        Modifier.clickable { onToggleTask(block.line) }
                                    else Modifier
                                ),
                        )
                    }
                    // Only a checked task is dimmed and struck through. Unchecked tasks and plain
                    // items both use onSurface.
                    Text(
                        text = renderInline(block.text, colors),
                        style = typography.bodyLarge,
                        color = if (checked == true) scheme.onSurfaceVariant else scheme.onSurface,
                        textDecoration = if (checked == true) TextDecoration.LineThrough
                            else null,
                    )
                }
            }
            is MdBlock.Quote -> {
                // IntrinsicSize.Min gives the row the quote text's height, so the bar's
                // fillMaxHeight matches that text rather than the available space.
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(scheme.outlineVariant, RoundedCornerShape(2.dp)),
                    )
                    Text(
                        text = renderInline(block.text, colors),
                        style = typography.bodyLarge,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
            is MdBlock.Code -> {
                // Fenced code is shown verbatim with no inline parsing. horizontalScroll comes
                // before padding, so long lines scroll inside the padded, rounded background
                // instead of wrapping.
                Text(
                    text = block.text,
                    style = typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.codeBackground, RoundedCornerShape(12.dp))
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                )
            }
            is MdBlock.Table -> MarkdownTable(block, colors)
            // Rule carries no data, so it is matched as a single object rather than by type.
            MdBlock.Rule -> HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}

/**
 * Renders a GFM table with equal-width columns, so wrapping cells stay aligned
 * under the header. Wide tables reflow rather than scroll.
 */
@Composable
private fun MarkdownTable(table: MdBlock.Table, colors: MdColors) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(scheme.surfaceContainer),
    ) {
        // Header row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.codeBackground),
            verticalAlignment = Alignment.Top,
        ) {
            // Every cell gets weight 1f, so columns are equal only when each row has as many cells
            // as the header. A row with 2 cells under a 3-column header splits its width in half.
            for (cell in table.header) {
                Text(
                    text = renderInline(cell, colors),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
        }
        // Body rows, separated by a hairline.
        table.rows.forEachIndexed { index, row ->
            if (index > 0) {
                // Dividers go only between body rows. The first row follows the header, whose own
                // background already sets it apart.
                HorizontalDivider(color = scheme.outlineVariant.copy(alpha = 0.5f))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                for (cell in row) {
                    Text(
                        text = renderInline(cell, colors),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
