package codes.tashif.paisa.ai

/**
 * A single audio file handed to a capable model as base64.
 *
 * [format] is the short container name (`"m4a"`, `"mp3"`, `"wav"`), kept
 * separate from [mimeType].
 */
data class LlmAudio(
    val mimeType: String,
    val base64Data: String,
    val format: String,
)
