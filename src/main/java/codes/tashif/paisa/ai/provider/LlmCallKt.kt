@file:JvmName("LlmCallKt")

package codes.tashif.paisa.ai.provider

/** Low sampling temperature sent to models that accept one. */
const val LOW_TEMPERATURE = 0.1

/** User-facing copy shown when the model hit its output-token limit. */
const val CUT_OFF_MESSAGE = "Model reply was cut off (max tokens). Try a smaller file or a model with a larger output limit."
