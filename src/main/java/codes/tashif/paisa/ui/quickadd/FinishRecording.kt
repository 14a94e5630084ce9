package codes.tashif.paisa.ui.quickadd

import androidx.compose.runtime.MutableState
import codes.tashif.paisa.ui.haptics.Haptics

/** Stops the recording: a usable clip goes to [onVoiceRecorded], a short or silent one sets [micError]. */
fun finishRecording(
    recorder: VoiceRecorder,
    haptics: Haptics,
    onVoiceRecorded: (VoiceClip) -> Unit,
    micError: MutableState<String?>,
) {
    when (val result = recorder.finish()) {
        is VoiceResult.Clip -> {
            haptics.confirm()
            onVoiceRecorded(result.clip)
        }
        VoiceResult.TooShort -> micError.value = "That was too short. Hold on a little longer."
        VoiceResult.Silent -> micError.value = "Didn't catch any speech. Try again a bit closer to the mic."
        null -> {}
    }
}
