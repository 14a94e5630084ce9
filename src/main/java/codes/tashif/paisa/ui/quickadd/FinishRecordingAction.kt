/*
 * Bundles the recorder, haptics, clip callback and mic error state so finishRecording can be
 * passed as a no-argument function.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.runtime.MutableState
import codes.tashif.paisa.ui.haptics.Haptics

private class FinishRecordingAction(
    private val recorder: VoiceRecorder,
    private val haptics: Haptics,
    private val onVoiceRecorded: (VoiceClip) -> Unit,
    private val micError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = finishRecording(recorder, haptics, onVoiceRecorded, micError)
}
