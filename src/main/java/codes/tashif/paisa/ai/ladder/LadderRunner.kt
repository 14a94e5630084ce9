package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.provider.LlmCall
import codes.tashif.paisa.ai.provider.LlmRequest
import codes.tashif.paisa.ai.provider.ModelCaller
import java.util.concurrent.CancellationException

/**
 * Tries a service's rungs in order and hands back the first good answer.
 *
 * A rung that can't take the input, throws, or gives an empty or
 * unparseable reply is recorded as a failure and the next rung runs.
 * Failed rungs are not remembered between calls.
 */
object LadderRunner {

    /**
     * @param resolve turns a rung into something runnable.
     * @param caller runs it.
     * @throws AiLadderException when no rung answered well.
     */
    suspend fun run(
        serviceLabel: String,
        rungs: List<Rung>,
        request: LlmRequest,
        resolve: (Rung) -> ResolvedRung,
        caller: ModelCaller,
    ): LadderResult {
        // Nothing was tried, so the failure list is empty.
        if (rungs.isEmpty()) {
            throw AiLadderException("No models set up for $serviceLabel. Add one under AI.", emptyList())
        }
        val failures = mutableListOf<RungFailure>()

        for (rung in rungs) {
            val resolved = when (val r = resolve(rung)) {
                is ResolvedRung.Skip -> {
                    // Record why, without charging a model that never ran.
                    failures += RungFailure(r.label, r.reason, skipped = true)
                    continue
                }
                is ResolvedRung.Ready -> r
            }

            // Checked before the call so a model that can't take the input is never charged.
            inputProblem(resolved.call, request)?.let { reason ->
                failures += RungFailure(resolved.label, reason, skipped = true)
                continue
            }

            try {
                val text = caller.complete(resolved.call, request)
                replyProblem(text, request.json)?.let { reason ->
                    failures += RungFailure(resolved.label, reason, skipped = false)
                    continue
                }
                return LadderResult(text, rung, resolved.label, failures)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With no message the class name stands in, and an anonymous class leaves the
                // reason empty.
                val reason = e.message ?: e::class.simpleName.orEmpty()
                failures += RungFailure(resolved.label, reason, skipped = false)
            }
        }

        // The failures list every rung in ladder order, skipped ones included.
        throw AiLadderException(failureMessage(serviceLabel, failures), failures)
    }

    /**
     * Why [call] cannot be asked [request]'s question, or null when it can.
     *
     * Images are refused only when the model is known not to read them; PDFs
     * and audio need both the call style and the model to support them.
     */
    fun inputProblem(call: LlmCall, request: LlmRequest): String? {
        val info = call.modelInfo
        // An unknown model gets the image, but PDFs and audio need an explicit yes.
        if (request.image != null && info?.acceptsImage == false) {
            return "doesn't read images"
        }
        if (request.pdf != null &&
            (!call.style.carriesPdf || info?.acceptsPdf != true)
        ) {
            return "doesn't read PDFs"
        }
        if (request.audio != null &&
            (!call.style.carriesAudio || info?.acceptsAudio != true)
        ) {
            return "doesn't take audio"
        }
        return null
    }

    /**
     * Why [text] is not an acceptable reply, or null when it is.
     *
     * A blank reply always fails; when [wantJson] is set the reply must also
     * parse as JSON.
     */
    fun replyProblem(text: String, wantJson: Boolean): String? = when {
        text.isBlank() -> "empty reply"
        wantJson && !JsonReply.parses(text) -> "reply wasn't valid JSON"
        else -> null
    }

    fun failureMessage(serviceLabel: String, failures: List<RungFailure>): String {
        val tried = failures.joinToString("; ") { "${it.label}: ${it.reason}" }
        // "failed" needs at least one rung that really ran, otherwise every rung was skipped.
        // Example: "… could run. A: doesn't read PDFs; B: doesn't take audio".
        val heading = if (failures.any { !it.skipped }) {
            "Every model in the $serviceLabel ladder failed."
        } else {
            "No model in the $serviceLabel ladder could run."
        }
        return "$heading $tried"
    }
}
