package codes.tashif.paisa.ui.quickadd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Records speech through [captureMic]:
 *   - keeps both the raw PCM (to build a WAV) and a coarse loudness
 *     history, so a long recording can be reviewed as a compressed
 *     timeline while the live view scrolls a short rolling window;
 *   - tracks how many chunks actually held speech, letting the
 *     caller reject takes without speech;
 *   - reports when the 2-minute ceiling is reached.
 */
class VoiceRecorder(private val scope: CoroutineScope) {

    private var job: Job? = null
    private val chunks = ArrayList<ShortArray>()
    private val allLevels = ArrayList<Float>()
    private var samples = 0
    private var voicedChunks = 0
    private var smoothed = 0f

    var recording by mutableStateOf(false)
        private set

    var elapsedMs by mutableLongStateOf(0L)
        private set

    /** Rolling window of the most recent [HISTORY] levels. */
    val levels = mutableStateListOf<Float>()

    /**
     * Begins capture. [onLimit] is called for each chunk once
     * [MAX_MS] has been reached.
     */
    fun start(onLimit: () -> Unit, onError: (String) -> Unit) {
        // A start() while already recording is ignored and keeps the current take.
        if (recording) return
        reset()
        recording = true
        job = scope.launch {
            try {
                captureMic(SAMPLE_RATE) { buffer, read ->
                    if (read <= 0) return@captureMic
                    // Store only the first read samples; the rest of buffer isn't part of this
                    // chunk.
                    chunks.add(buffer.copyOf(read))
                    samples += read
                    // Computed in Long; e.g. 24,000 samples at 16 kHz give 1,500 ms.
                    elapsedMs = samples * 1000L / SAMPLE_RATE

                    val raw = levelOf(buffer, read)
                    // Counted on the raw level, so the slow smoothed decay can't make trailing
                    // silence count as speech.
                    if (raw >= VOICE_LEVEL) voicedChunks++
                    // Fast attack, slower release.
                    smoothed = if (raw > smoothed) raw else smoothed * 0.55f + raw * 0.45f

                    allLevels.add(smoothed)
                    levels.add(smoothed)
                    // Drops the oldest bars so the live view never holds more than HISTORY.
                    while (levels.size > HISTORY) levels.removeAt(0)

                    if (elapsedMs >= MAX_MS) onLimit()
                }
            } catch (e: CancellationException) {
                // Cancellation from finish() or cancel() must propagate, not be reported as a mic
                // error.
                throw e
            } catch (e: Exception) {
                // Captured data stays until the next start() or cancel() resets it.
                recording = false
                onError(e.message ?: "Couldn't open the microphone")
            }
        }
    }

    /** Stops capture and returns what was recorded, or why it can't be used. */
    fun finish(): VoiceResult? {
        if (!recording) return null
        job?.cancel()
        job = null
        recording = false
        val result = when {
            // Length is checked before speech, so a short silent take reports TooShort.
            elapsedMs < MIN_MS -> VoiceResult.TooShort
            voicedChunks < MIN_VOICED_CHUNKS -> VoiceResult.Silent
            else -> VoiceResult.Clip(
                VoiceClip(
                    wav = wavOf(),
                    durationMs = elapsedMs,
                    bars = barsOf(allLevels, TILE_BARS),
                )
            )
        }
        // Cleared only after wavOf() and barsOf() have read the buffers.
        reset()
        return result
    }

    /** Stops capture and discards everything. */
    fun cancel() {
        job?.cancel()
        job = null
        recording = false
        reset()
    }

    private fun reset() {
        chunks.clear()
        allLevels.clear()
        levels.clear()
        samples = 0
        voicedChunks = 0
        smoothed = 0f
        elapsedMs = 0L
    }

    /** Wraps the captured PCM in a canonical 44-byte WAV header. */
    private fun wavOf(): ByteArray {
        // Two bytes per 16-bit sample; one second is 32,000 bytes.
        val dataSize = samples * 2
        val out = ByteArray(44 + dataSize)
        val byteRate = SAMPLE_RATE * 2 // mono, 16-bit

        out.writeText(0, "RIFF")
        // The RIFF size leaves out the 8 bytes of tag and size field.
        out.writeInt32(4, 36 + dataSize)
        out.writeText(8, "WAVE")
        out.writeText(12, "fmt ")
        out.writeInt32(16, 16)            // fmt chunk size
        out.writeInt16(20, 1)             // PCM
        out.writeInt16(22, 1)             // mono
        out.writeInt32(24, SAMPLE_RATE)
        out.writeInt32(28, byteRate)
        out.writeInt16(32, 2)             // block align
        out.writeInt16(34, 16)            // bits per sample
        out.writeText(36, "data")
        out.writeInt32(40, dataSize)

        var offset = 44
        for (chunk in chunks) {
            for (s in chunk) {
                // Little-endian, low byte first, as WAV requires.
                out[offset++] = s.toByte()
                out[offset++] = (s.toInt() shr 8).toByte()
            }
        }
        return out
    }

    private fun ByteArray.writeText(offset: Int, text: String) {
        text.forEachIndexed { i, c -> this[offset + i] = c.code.toByte() }
    }

    private fun ByteArray.writeInt32(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value shr 8).toByte()
        this[offset + 2] = (value shr 16).toByte()
        this[offset + 3] = (value shr 24).toByte()
    }

    private fun ByteArray.writeInt16(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value shr 8).toByte()
    }

    companion object {
        const val SAMPLE_RATE = 16000

        /** Hard cap on a single voice entry. */
        const val MAX_MS = 2 * 60 * 1000L

        /** Below this the clip counts as too short. */
        private const val MIN_MS = 600L

        /** Chunks above [VOICE_LEVEL] needed to call it speech. */
        private const val MIN_VOICED_CHUNKS = 10

        /** Bars kept for the scrolling live view. */
        private const val HISTORY = 64

        /** Bars baked into the committed timeline tile. */
        private const val TILE_BARS = 24

        /** Bars produced per second of audio. */
        const val LEVELS_PER_SECOND = 20

        /** Level above which a chunk counts as voiced. */
        const val VOICE_LEVEL = 0.20f

        /**
         * Normalized loudness for one PCM buffer — RMS mapped from a
         * ~50dB dynamic range onto 0..1.
         */
        internal fun levelOf(buffer: ShortArray, count: Int): Float {
            var sumSquares = 0.0
            for (i in 0 until count) {
                val value = buffer[i] / 32_768.0
                sumSquares += value * value
            }
            // count must be positive; start() skips reads of zero or less.
            val rms = sqrt(sumSquares / count)
            // Pure silence maps to 0 instead of taking log10(0), which is negative infinity.
            if (rms <= 0.0) return 0f
            val db = 20 * log10(rms)      // -inf..0
            // E.g. RMS 0.1 is -20 dB, giving 0.6; anything under -50 dB clamps to 0.
            return ((db + 50) / 50).toFloat().coerceIn(0f, 1f)
        }

        /**
         * Compresses a variable-length loudness history into exactly
         * [count] bars by averaging windows.
         */
        internal fun barsOf(levels: List<Float>, count: Int): List<Float> {
            // No levels yields count flat bars rather than an empty tile.
            if (levels.isEmpty()) return List(count) { 0f }
            return List(count) { i ->
                val start = i * levels.size / count
                // Each window holds at least one level; with 10 levels and 24 bars, neighbouring
                // bars repeat a level instead of dividing by zero.
                val end = ((i + 1) * levels.size / count).coerceAtLeast(start + 1)
                    .coerceAtMost(levels.size)
                val window = levels.subList(start.coerceAtMost(levels.size - 1), end)
                window.sum() / window.size
            }
        }
    }
}
