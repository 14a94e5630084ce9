/*
 * Shows Markdown as rendered text inside a card until it is opened, then swaps in a BasicTextField
 * with a scrolling row of formatting buttons. The parent owns the text and hears about it only
 * through onValueChange. The field keeps a private TextFieldValue buffer so the selection survives
 * recomposition, and commit is the one place that writes that buffer and reports changed text.
 * Keystrokes, Enter-driven list continuation and toolbar taps all produce a text-plus-selection
 * result that goes through commit. Whether the card is open is driven by the header button, taps
 * on the preview and loss of focus, while task checkboxes in the preview rewrite `value` directly.
 */
package codes.tashif.paisa.ui.components.markdown

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.FormatBold
import androidx.compose.material.icons.rounded.FormatItalic
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.FormatStrikethrough
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Title
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * Each button pairs an icon and label with a transformation from MdEdit to MdEdit; apply receives
 * the buffer text with the selection as min and max offsets and returns the new text and the
 * selection to set.
 */
private data class Tool(val icon: ImageVector, val label: String, val apply: (MdEdit) -> MdEdit)

/**
 * List order is the left-to-right order of the toolbar; wrap entries pass the delimiter placed
 * around the selection, linePrefix entries pass the prefix for the line, and Link has its own
 * edit.
 */
private val TOOLS = listOf(
    Tool(Icons.Rounded.FormatBold, "Bold") { MarkdownEdits.wrap(it, "**") },
    Tool(Icons.Rounded.FormatItalic, "Italic") { MarkdownEdits.wrap(it, "*") },
    Tool(Icons.Rounded.FormatStrikethrough, "Strikethrough") { MarkdownEdits.wrap(it, "~~") },
    Tool(Icons.Rounded.Title, "Heading") { MarkdownEdits.linePrefix(it, "## ") },
    Tool(Icons.AutoMirrored.Rounded.FormatListBulleted, "Bullet list") { MarkdownEdits.linePrefix(it, "- ") },
    Tool(Icons.Rounded.FormatListNumbered, "Numbered list") { MarkdownEdits.linePrefix(it, "1. ") },
    Tool(Icons.Rounded.Checklist, "Task list") { MarkdownEdits.linePrefix(it, "- [ ] ") },
    Tool(Icons.Rounded.FormatQuote, "Quote") { MarkdownEdits.linePrefix(it, "> ") },
    Tool(Icons.Rounded.Code, "Code") { MarkdownEdits.wrap(it, "`") },
    Tool(Icons.Rounded.Link, "Link") { MarkdownEdits.link(it) },
)

/**
 * With alwaysOpen the editor starts open and losing focus never collapses it, so the header button
 * only switches between writing and preview; minHeight applies to the editor, not to the preview.
 */
@Composable
fun MarkdownField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    alwaysOpen: Boolean = false,
    minHeight: Dp = 96.dp,
) {
    val haptics = rememberHaptics()
    val focus = LocalFocusManager.current
    val requester = remember { FocusRequester() }
    val colors = mdColors()
    // Keyed on colors so a theme change rebuilds the visual transformation that styles the raw
    // Markdown while typing.
    val styling = remember(colors) { MarkdownStyling(colors) }
    // Only the first alwaysOpen seeds this; remember ignores later changes to that argument.
    var open by remember { mutableStateOf(alwaysOpen) }
    // onFocusChanged also reports the unfocused state when the modifier attaches, and without this
    // flag that first report would close a freshly opened editor.
    var hadFocus by remember { mutableStateOf(false) }
    // The editor holds its own TextFieldValue so the selection is kept between edits. When `value` no longer
    // equals the buffer text, the buffer adopts it and parks the cursor at the end.
    val editor = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Runs during composition, so when the parent echoes back the text just committed the texts
    // match and the selection is left alone; a rejected or rewritten value replaces the buffer
    // instead.
    if (editor.value.text != value) editor.value = TextFieldValue(value, TextRange(value.length))

    // Grab caret focus when a collapsed field opens; `alwaysOpen` editors are left alone.
    LaunchedEffect(open) { if (open && !alwaysOpen) requester.requestFocus() }

    // open is read through its state delegate when the lambda runs, so the remembered lambda still
    // sees the current value; focus is cleared before closing so the keyboard goes away with the
    // editor.
    val toggleOpen = remember(haptics, focus) {
        {
            haptics.click()
            if (open) focus.clearFocus()
            open = !open
        }
    }
    // Keyed on value and onValueChange so commit compares against the latest parent text; the
    // length test uses the buffer, not value, since the buffer is what the field last showed.
    val onFieldChange = remember(value, onValueChange) {
        { next: TextFieldValue ->
            // A single character inserted right after a newline means Enter was pressed; then the current
            // list line may be continued.
            val inserted = next.text.length == editor.value.text.length + 1 &&
                next.selection.collapsed && next.selection.start > 0 &&
                next.text[next.selection.start - 1] == '\n'
            // For example, buffer "- a" (length 3) becomes "- a\n" with the caret at 4; one
            // character was added and text[3] is '\n', so continueList("- a\n", 4) runs, and when
            // it returns null the keystroke is committed as typed.
            val auto = if (inserted) MarkdownEdits.continueList(next.text, next.selection.start) else null
            commit(value, onValueChange, editor, auto?.let { TextFieldValue(it.text, TextRange(it.start, it.end)) } ?: next)
        }
    }
    // Only sets state, so it is keyed on alwaysOpen alone; once focus has been taken and then
    // lost, a collapsible field returns to the preview.
    val onFocusChange = remember(alwaysOpen) {
        { state: FocusState ->
            when {
                // Remember that we really took focus — the editor only counts as "left" once we were in it.
                state.isFocused -> hadFocus = true
                // Focus gone: collapse back to the rendered preview, unless the editor is always open.
                hadFocus && !alwaysOpen -> {
                    hadFocus = false
                    open = false
                }
            }
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = MaterialTheme.spacing.medium, end = MaterialTheme.spacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = toggleOpen) {
                Text(
                    when {
                        // With alwaysOpen the label names the mode the tap switches to, so an open
                        // editor offers "Preview".
                        alwaysOpen -> if (open) "Preview" else "Write"
                        open -> "Done"
                        else -> "Edit"
                    },
                )
            }
        }

        // Closed state: tapping the preview sets open, and the LaunchedEffect then focuses the
        // editor once it is composed.
        if (!open) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { open = true }
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.medium),
            ) {
                // isBlank means whitespace-only text also shows the placeholder here.
                if (value.isBlank()) {
                    Text(
                        placeholder,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The line index comes from MarkdownText; the toggled source goes straight to
                    // onValueChange, bypassing the buffer, which then picks up the new text on
                    // recomposition and parks the caret at the end.
                    val toggleTask = remember(value, onValueChange) {
                        { line: Int -> onValueChange(Markdown.toggleTask(value, line)) }
                    }
                    MarkdownText(source = value, onToggleTask = toggleTask)
                }
            }
        } else {
            BasicTextField(
                value = editor.value,
                onValueChange = onFieldChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.small)
                    .focusRequester(requester)
                    .onFocusChanged(onFocusChange),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                visualTransformation = styling,
                decorationBox = { inner ->
                    if (editor.value.text.isEmpty()) {
                        // Drawn beneath the inner field only when the buffer is exactly empty,
                        // unlike the preview's isBlank check, so whitespace hides the placeholder
                        // while editing.
                        Text(
                            placeholder,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    inner()
                },
            )

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // The buttons keep focus in the editor so the keyboard stays up; each tap commits the edited text
            // and selection the same way a keystroke does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = MaterialTheme.spacing.extraSmall),
                verticalAlignment = Alignment.Top,
            ) {
                for (tool in TOOLS) {
                    // Keyed on value and onValueChange for the same reason as onFieldChange; the
                    // buffer itself is read at tap time, so the latest selection is used.
                    val onToolClick = remember(haptics, tool, value, onValueChange) {
                        {
                            haptics.tick()
                            // min and max order a backwards selection, so a selection dragged from
                            // 5 back to 2 reaches the tool as start 2, end 5.
                            val sel = editor.value.selection
                            val edited = tool.apply(MdEdit(editor.value.text, sel.min, sel.max))
                            commit(value, onValueChange, editor, TextFieldValue(edited.text, TextRange(edited.start, edited.end)))
                            // Focus is requested again after the edit so the caret remains in the
                            // field and the keyboard stays up.
                            requester.requestFocus()
                            // Keeps the lambda's last expression Unit so it fits IconButton's
                            // onClick type.
                            Unit
                        }
                    }
                    IconButton(
                        onClick = onToolClick,
                        modifier = Modifier.focusProperties { canFocus = false }, // never steal caret focus
                    ) {
                        Icon(
                            tool.icon,
                            tool.label,
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** Apply an editor-shaped edit: surface the new text, and keep the buffer so its selection persists. */
private fun commit(
    current: String,
    onValueChange: (String) -> Unit,
    editor: MutableState<TextFieldValue>,
    edited: TextFieldValue,
) {
    // The buffer is written even when only the selection moved, so caret moves persist without
    // calling the parent, which hears only real text changes; the sync step in MarkdownField then
    // finds equal text and keeps this selection.
    editor.value = edited
    if (edited.text != current) onValueChange(edited.text)
}
