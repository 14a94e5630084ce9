package codes.tashif.paisa.ui.quickadd

/**
 * finish() returns Clip only when both the length and speech checks pass.
 */
sealed interface VoiceResult {

    data class Clip(val clip: VoiceClip) : VoiceResult

    /** Held too little speech. */
    data object Silent : VoiceResult

    /** Shorter than the minimum length. */
    data object TooShort : VoiceResult
}
