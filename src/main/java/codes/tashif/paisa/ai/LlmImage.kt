package codes.tashif.paisa.ai

/** A single image handed to a capable model as base64. */
data class LlmImage(val mimeType: String, val base64Data: String)
