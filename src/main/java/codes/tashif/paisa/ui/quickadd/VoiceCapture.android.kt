/*
 * Records mono 16-bit PCM from the microphone and passes each chunk of samples to a callback until
 * the calling coroutine is cancelled or a read fails. Creating the recorder and each blocking read
 * run on the IO dispatcher, and the recorder is stopped and released on every exit. A Compose
 * helper tracks the record-audio permission: it checks once on first composition and updates after
 * each launcher result. captureMic does not check the permission itself.
 */
package codes.tashif.paisa.ui.quickadd

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.max

val voiceCaptureSupported: Boolean = true

suspend fun captureMic(sampleRate: Int, onSamples: (ShortArray, Int) -> Unit) {
    // At 16000 Hz this gives 800 samples per read.
    val chunk = sampleRate / 20 // 50ms at a time
    val minBuffer = AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
    )
    // A zero or negative result means this rate and format are unsupported.
    if (minBuffer <= 0) error("This device can't record at $sampleRate Hz")

    val recorder = withContext(Dispatchers.IO) {
        AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(minBuffer, chunk * 4),
        )
    }
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
        recorder.release()
        error("Couldn't open the microphone. Another app may be using it")
    }

    try {
        recorder.startRecording()
        val buffer = ShortArray(chunk)
        // Cancellation is checked only once per read.
        while (currentCoroutineContext().isActive) {
            val read = withContext(Dispatchers.IO) { recorder.read(buffer, 0, buffer.size) }
            if (read < 0) error("The microphone stopped working ($read)")
            // The buffer is reused on every pass, and only its first read entries are valid.
            onSamples(buffer, read)
        }
    } finally {
        // stop can throw if recording never started, so it is wrapped to make sure release still
        // runs.
        runCatching { recorder.stop() }
        recorder.release()
    }
}

private fun micPermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

@Composable
fun rememberMicPermission(onResult: (granted: Boolean) -> Unit): MicPermission {
    val context = LocalContext.current
    val currentOnResult by rememberUpdatedState(onResult)
    var granted by remember { mutableStateOf(micPermissionGranted(context)) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        granted = isGranted || micPermissionGranted(context)
        currentOnResult(granted)
    }

    // The getter reads the state on each access, so this single object reflects later permission
    // changes.
    return remember(launcher) {
        object : MicPermission {
            override val granted: Boolean get() = granted
            override fun request() = launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
