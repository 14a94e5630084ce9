package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmAudio
import codes.tashif.paisa.ai.LlmImage
import codes.tashif.paisa.ai.LlmPdf

/** A transport-agnostic request for one model call. The provider styles speak their own wire format. */
data class LlmRequest(
    val system: String,
    val prompt: String,
    val json: Boolean = false,
    /** An attached image, or null for a text-only call. */
    val image: LlmImage? = null,
    /** An attached PDF, or null. */
    val pdf: LlmPdf? = null,
    /** An attached audio recording, or null. */
    val audio: LlmAudio? = null,
    /** The caller's feature tag; empty when none. */
    val feature: String = "",
)
