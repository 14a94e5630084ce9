package codes.tashif.paisa.ui.quickadd

import codes.tashif.paisa.ai.LlmAudio
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** A captured clip as LLM audio: WAV bytes, base64-encoded. */
@OptIn(ExperimentalEncodingApi::class)
internal suspend fun clipToAudio(clip: VoiceClip): LlmAudio =
    LlmAudio("audio/wav", Base64.encode(clip.wav), "wav")
