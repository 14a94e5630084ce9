/*
 * Keeps one VoiceRecorder per composition, running on the composition's coroutine scope, and
 * cancels its capture when it leaves composition.
 */
@file:JvmName("VoiceRecorderKt")

package codes.tashif.paisa.ui.quickadd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun rememberVoiceRecorder(): VoiceRecorder {
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse the same recorder and its state.
    val recorder = remember { VoiceRecorder(scope) }
    // Leaving composition shouldn't keep the mic open.
    DisposableEffect(recorder) {
        onDispose { recorder.cancel() }
    }
    return recorder
}
