package codes.tashif.paisa.ui.quickadd

/** A finished recording. */
class VoiceClip(
    val wav: ByteArray,
    val durationMs: Long,
    /** Amplitude envelope for the waveform. */
    val bars: List<Float>,
)
