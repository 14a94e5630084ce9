package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure

/**
 * A ladder failure, reported as a [LlmFailure.CONFIG] [LlmException], carrying
 * the failure of each rung.
 */
class AiLadderException(
    message: String,
    val failures: List<RungFailure>,
) : LlmException(
    message = message,
    failure = LlmFailure.CONFIG,
)
