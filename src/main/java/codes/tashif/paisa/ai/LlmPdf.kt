package codes.tashif.paisa.ai

/** A PDF handed to a capable model as base64, with an optional file name. */
data class LlmPdf(val base64Data: String, val name: String? = null)
