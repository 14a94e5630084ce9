/*
 * Builds the AI entry area of the add sheet from AiAddViewModel state, with two phases switched on
 * state.reviewing. In the compose phase, a note, picked photos or files, and a recorded voice clip
 * are gathered into the view model, and Draft sends them off. In review, each drafted row can be
 * ticked, edited or removed, the whole set can be refined with a typed instruction, and the ticked
 * rows saved. Voice capture runs through a local recorder: finishRecording passes a finished clip
 * to setVoice or writes a problem into micError. micError is local state shown beside the view
 * model's own error.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.statement.rememberPhotoPicker
import codes.tashif.paisa.ui.statement.rememberStatementPicker

/**
 * The AI mode of the add sheet: a note, photos, files and a voice note go to [AiAddViewModel.draft];
 * the drafted rows are reviewed, edited, refined and saved.
 */
@Composable
fun AiAddContent(viewModel: AiAddViewModel, onOpenAi: () -> Unit, onSaved: () -> Unit) {
    // Every section below redraws from this collected state.
    val state by viewModel.state.collectAsState()
    val haptics = rememberHaptics()
    val recorder = rememberVoiceRecorder()
    // Mic problems live here, not in the view model. They are cleared only when the mic button is
    // pressed. At the bottom, state.error is shown in preference to this value.
    val micError = remember { mutableStateOf<String?>(null) }
    // Both pickers feed the same addFiles, so photos and statement files land in one list in
    // state.files.
    val pickPhotos = rememberPhotoPicker(viewModel::addFiles)
    val pickFiles = rememberStatementPicker(viewModel::addFiles)
    // On a grant, recording starts at once with the same onLimit handler as the mic button. So
    // reaching the recorder's limit finishes the clip exactly as tapping Done does. A refusal does
    // nothing here.
    val mic = rememberMicPermission { granted ->
        if (granted) recorder.start(onLimit = { finishRecording(recorder, haptics, viewModel::setVoice, micError) }) { micError.value = it }
    }
    // The refine instruction is kept only in this composition and is emptied after each send.
    var instruction by remember { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // While any work is busy, a progress bar and Cancel appear above whichever phase is
        // showing.
        if (state.busy != null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            TextButton(onClick = viewModel::cancel) { Text("Cancel") }
        }
        if (!state.reviewing) {
            OutlinedTextField(
                value = state.note,
                onValueChange = viewModel::setNote,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("coffee 4.50 and lunch 12 yesterday") },
            )
            // Files are removed by their id, not by name, so two files with the same name stay
            // apart.
            state.files.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, Modifier.weight(1f))
                    TextButton(onClick = { viewModel.removeFile(file.id) }, content = removeButtonContent)
                }
            }
            state.voice?.let { VoiceTile(it, onRemove = viewModel::removeVoice) }
            if (recorder.recording) {
                // Discard calls recorder.cancel directly and skips finishRecording, so no clip
                // reaches setVoice from that path.
                VoiceRecordingPanel(
                    recorder,
                    onDiscard = recorder::cancel,
                    onDone = { finishRecording(recorder, haptics, viewModel::setVoice, micError) },
                )
            }
            state.transcript?.let { Text("Heard: \"$it\"", style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The view model is told before the picker is launched, for both photos and files.
                IconButton(onClick = { viewModel.onExternalActivityLaunched(); pickPhotos() }, content = addPhotosIcon)
                IconButton(onClick = { viewModel.onExternalActivityLaunched(); pickFiles() }, content = addFileIcon)
                // The mic button appears only where voice capture is supported and the view model
                // reports it can use audio.
                if (voiceCaptureSupported && viewModel.canHear()) {
                    // Without the permission, this only requests it. The callback at the top then
                    // starts recording after a grant.
                    IconButton(onClick = {
                        micError.value = null
                        if (mic.granted) recorder.start(onLimit = { finishRecording(recorder, haptics, viewModel::setVoice, micError) }) { micError.value = it }
                        else mic.request()
                    }) { Icon(Icons.Rounded.Mic, contentDescription = "Record a voice note") }
                }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                    // When no AI can run, the draft button is replaced by one that opens AI setup.
                    // Otherwise Draft is enabled only while state.canDraft holds.
                    if (viewModel.canRun()) Button(onClick = viewModel::draft, enabled = state.canDraft, content = draftButtonContent)
                    else OutlinedButton(onClick = onOpenAi, content = setUpAiButtonContent)
                }
            }
        } else {
            // Returns to the compose phase.
            IconButton(onClick = viewModel::backToNote, content = backIcon)
            state.rows.forEach { row ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every edit sends updateRow a copy of the whole row with one field
                        // changed.
                        Checkbox(checked = row.selected, onCheckedChange = { viewModel.updateRow(row.copy(selected = it)) })
                        Text("${row.date} ${row.time} · ${row.origin}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { viewModel.removeRow(row.key) }, content = removeButtonContent)
                    }
                    // A row's duplicate warning, when the view model set one, shows in the error
                    // colour.
                    row.duplicateNote?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    OutlinedTextField(row.amountText, { viewModel.updateRow(row.copy(amountText = it)) }, Modifier.fillMaxWidth(), label = amountLabel)
                    OutlinedTextField(row.title, { viewModel.updateRow(row.copy(title = it)) }, Modifier.fillMaxWidth(), label = titleLabel)
                    OutlinedTextField(row.note, { viewModel.updateRow(row.copy(note = it)) }, Modifier.fillMaxWidth(), label = noteLabel)
                }
            }
            // Sending calls refine with the current text and then clears the field, even when the
            // text is empty.
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = changeSomethingText,
                leadingIcon = autoAwesomeIcon,
                trailingIcon = {
                    IconButton(onClick = { viewModel.refine(instruction); instruction = "" }, content = askAiSendIcon)
                },
            )
            // Save needs at least one ticked row and no work in progress. onSaved is passed to
            // save for it to call.
            Button(onClick = { viewModel.save(onSaved) }, enabled = state.selectedCount > 0 && state.busy == null, modifier = Modifier.fillMaxWidth()) {
                Text("Save ${state.selectedCount}")
            }
        }
        (state.error ?: micError.value)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
