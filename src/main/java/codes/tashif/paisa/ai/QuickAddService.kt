package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.provider.LlmRequest
import codes.tashif.paisa.statement.StatementImageReader
import codes.tashif.paisa.statement.StatementSource
import codes.tashif.paisa.statement.StatementTextExtractor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Turns the “quick add” box into drafts.
 *
 * Three inputs, and they all converge on [TransactionDraftParser]:
 *
 *  - a **note** (typed or dictated) — `“spent 240 on biryani yesterday”`
 *  - a **bill** (photo, receipt, screenshot, PDF) with an optional note on top
 *  - a **voice note** — audio sent to the provider
 */
class QuickAddService(private val ladderRunner: AiLadderRunner) {

    /** True when any configured provider can draft a transaction. */
    fun canRun(): Boolean = ladderRunner.canRun(AiService.QUICK_ADD)

    /** True when a ladder provider accepts the audio input shape. */
    fun canHear(): Boolean =
        ladderRunner.canTake(AiService.QUICK_ADD, LlmRequest(system = "", prompt = "", audio = LlmAudio("audio/wav", "", "wav")))

    /**
     * Parses drafts out of whatever the user provided: a typed note and/or the
     * files they attached. Each file is read in parallel and parsed on its
     * own. [audio] is a recorded voice note. See [draftWithVoice] for how
     * voice changes the call.
     */
    suspend fun draft(
        note: String,
        files: List<StatementSource>,
        context: QuickAddContext,
        audio: LlmAudio? = null,
    ): QuickAddResult {
        // A voice note takes a separate path. That path calls back into draft without audio, so
        // this branch runs at most once per request.
        if (audio != null) return draftWithVoice(note, files, context, audio)

        val trimmedNote = note.trim()
        if (files.isNotEmpty()) {
            // Display name first, then the file's own name, then a numbered fallback.
            val names = files.mapIndexed { index, file ->
                runCatching { file.displayName() }.getOrNull() ?: file.name ?: "File ${index + 1}"
            }
            // At most MAX_PARALLEL files are read at once.
            val limiter = Semaphore(MAX_PARALLEL)
            // coroutineScope returns only after every file's job finishes. Each job turns its own
            // exception into a Result, so one unreadable file never cancels the others.
            val results = coroutineScope {
                // Jobs are built and awaited in index order, so results[i] always lines up with
                // names[i] and files[i].
                names.indices.map { index ->
                    async {
                        limiter.withPermit {
                            val file = files[index]
                            try {
                                Result.success(draftFromFile(file, index, names, trimmedNote, context))
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (e: Exception) {
                                Result.failure(e)
                            }
                        }
                    }
                }.map { it.await() }
            }

            val drafts = mutableListOf<SourcedDraft>()
            val failures = mutableListOf<QuickAddFailure>()
            // One file can add drafts, a failure, or neither, but never both: a failure is
            // recorded only when it parsed nothing.
            results.forEachIndexed { index, outcome ->
                outcome.fold(
                    onSuccess = { reply ->
                        val parsed = TransactionDraftParser.parse(reply, context.today)
                        // A reply with no transactions still counts as a failure for that file.
                        if (parsed.isEmpty()) {
                            // On the file path, a reply with no transactions is reported so the
                            // user can see which attachment produced nothing.
                            failures += QuickAddFailure(names[index], "No transactions found in it")
                        }
                        parsed.forEach { draft -> drafts += SourcedDraft(draft, names[index]) }
                    },
                    onFailure = { failures += QuickAddFailure(names[index], it.message ?: "Couldn't read it") },
                )
            }
            return QuickAddResult(drafts, failures)
        }
        // No files and a blank note return an empty result without any AI call.
        if (trimmedNote.isEmpty()) return QuickAddResult(emptyList(), emptyList())
        return try {
            val reply = complete(contextBlock(context) + "\n\nWhat the user wrote:\n" + trimmedNote)
            // Unlike the file path, an empty parse here is not reported as a failure; the result
            // just has no drafts.
            QuickAddResult(TransactionDraftParser.parse(reply, context.today).map { SourcedDraft(it, NOTE_ORIGIN) }, emptyList())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            QuickAddResult(emptyList(), listOf(QuickAddFailure(NOTE_ORIGIN, e.message ?: "The AI call failed")))
        }
    }

    /**
     * The same job with [audio] in hand. Without files the model hears the
     * recording alongside the typed note and returns the drafts plus a
     * transcript. With files the recording is first transcribed and the
     * transcript joins the typed note for the file path; if that fails, the
     * files are still drafted from the typed note and the voice note is
     * reported as a failure.
     */
    private suspend fun draftWithVoice(
        note: String,
        files: List<StatementSource>,
        context: QuickAddContext,
        audio: LlmAudio,
    ): QuickAddResult {
        val trimmedNote = note.trim()
        if (files.isNotEmpty()) {
            // Transcribe the recording, then treat it as part of the note.
            val heard = try {
                // The model is asked only for the words spoken here; the files are drafted
                // afterwards in the normal file path.
                TransactionDraftParser.transcript(complete("The user recorded a voice note about the files they attached. Write down exactly what they said. Return ONLY JSON: {\"transcript\": \"...\"}", audio = audio))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // The retry passes no audio, so the files are still drafted from the typed note.
                // The voice failure is added on top of any per-file failures.
                return draft(trimmedNote, files, context).let { result ->
                    result.copy(failures = result.failures + QuickAddFailure(VOICE_ORIGIN, error.message ?: "Couldn't hear it"))
                }
            }
            val spoken = heard.orEmpty().trim()
            // Blank parts are dropped before joining. For example, note "lunch" plus spoken "paid
            // by card" gives "lunch\npaid by card". If both are blank, the files are drafted with
            // no note.
            val full = listOf(trimmedNote, spoken).filter { it.isNotEmpty() }.joinToString("\n")
            val result = draft(full, files, context)
            // The transcript is returned even when every file fails. It may be null if the reply
            // had none.
            return result.copy(transcript = heard)
        }
        return try {
            val prompt = buildString {
                append(contextBlock(context))
                append("\n\nThe user recorded a voice note describing their payments. Listen to it.\n")
                if (trimmedNote.isNotEmpty()) append("They also typed this, which applies to the same payments:\n").append(trimmedNote).append("\n")
                append(VOICE_INSTRUCTION)
            }
            // One call returns both the drafts and the transcript, as asked in VOICE_INSTRUCTION.
            val reply = complete(prompt, audio = audio)
            QuickAddResult(
                drafts = TransactionDraftParser.parse(reply, context.today).map { SourcedDraft(it, VOICE_ORIGIN) },
                failures = emptyList(),
                transcript = TransactionDraftParser.transcript(reply),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            QuickAddResult(emptyList(), listOf(QuickAddFailure(VOICE_ORIGIN, e.message ?: "The AI call failed")))
        }
    }

    /**
     * Applies a follow-up instruction (“delete the second one”) to the drafts
     * already on screen. The model returns the full updated list.
     */
    suspend fun refine(
        instruction: String,
        drafts: List<TransactionDraft>,
        context: QuickAddContext,
    ): List<TransactionDraft> {
        // Unlike draft, refine does not catch errors: a failed call or parse error reaches the
        // caller.
        val prompt = contextBlock(context) +
            "\n\nCurrent drafts:\n" + TransactionDraftParser.toJson(drafts) +
            "\n\nChange them like this, then return the full updated list:\n" + instruction.trim()
        return TransactionDraftParser.parse(complete(prompt), context.today)
    }

    /**
     * Reads one file: images go up as images, other files as extracted text,
     * and a PDF without extractable text goes up as the PDF itself.
     */
    private suspend fun draftFromFile(
        file: StatementSource,
        index: Int,
        names: List<String>,
        note: String,
        context: QuickAddContext,
    ): String {
        val header = buildString {
            append(contextBlock(context)).append("\n\n")
            // File numbers are 1-based for the model. With a single file, no count is given.
            if (names.size > 1) append("The user attached ${names.size} files. This is file ${index + 1}, \"${names[index]}\".\n")
            else append("The user attached \"${names[index]}\".\n")
            // The note goes with every file; only the first file may add
            // payments that the note alone describes.
            if (note.isNotEmpty()) append("Their note, which applies to all the files:\n").append(note).append(
                "\n" + if (index == 0) {
                    "Use the note to fill in or correct details. If it also describes payments that clearly aren't in any file, include those too."
                } else {
                    "Use the note only to fill in or correct details of what's in this file. Don't add payments from the note alone."
                },
            ).append("\n")
        }

        // The checks run in this order: image first, then extracted text, and the raw PDF only
        // when no text came out.
        if (StatementImageReader.isImage(file)) {
            return complete(header + "\nRead the attached image.", image = StatementImageReader.read(file))
        }

        val text = StatementTextExtractor.extract(file)
        // Only the first MAX_TEXT_CHARS characters are sent; the rest of a long statement is
        // dropped.
        if (text.isNotBlank()) return complete(header + "\nThe file's text:\n\n" + text.take(MAX_TEXT_CHARS))

        if (StatementTextExtractor.isPdf(file)) {
            // A PDF that can't be opened becomes a per-file failure in draft, carrying this
            // message.
            val pdf = StatementTextExtractor.readPdf(file) ?: throw LlmException("Couldn't open this PDF")
            return complete(header + "\nRead the attached PDF.", pdf = pdf)
        }
        // This message is shown to the user as the reason for that file's failure.
        throw LlmException("Couldn't read this file. Try a photo, a PDF or a CSV.")
    }

    /** One prompt through the QUICK_ADD chain with the shared system prompt. */
    private suspend fun complete(
        prompt: String,
        image: LlmImage? = null,
        pdf: LlmPdf? = null,
        audio: LlmAudio? = null,
    ): String = ladderRunner.run(
        AiService.QUICK_ADD,
        LlmRequest(
            system = SYSTEM_PROMPT,
            prompt = prompt,
            json = true,
            image = image,
            pdf = pdf,
            audio = audio,
            feature = AiService.QUICK_ADD.id,
        ),
    ).text

    private fun contextBlock(context: QuickAddContext): String = buildString {
        append("Today is ${context.weekday}, ${context.today}. The user's currency is ${context.currency}.\n")
        // Empty category lists are written as "none" rather than left blank after the colon.
        append("Expense categories: ${context.expenseCategories.joinToString(", ").ifEmpty { "none" }}\n")
        append("Income categories: ${context.incomeCategories.joinToString(", ").ifEmpty { "none" }}\n")
        append("Accounts:\n")
        // An empty account list also prints "- none", so the section never ends at the heading.
        if (context.accounts.isEmpty()) append("- none\n")
        context.accounts.forEach { append("- ").append(it).append('\n') }
    }

    companion object {
        /**
         * These labels are the origin names shown with each draft and failure that comes from the
         * note or voice note rather than a file.
         */
        const val NOTE_ORIGIN = "your note"
        const val VOICE_ORIGIN = "your voice note"

        /**
         * This caps how many files are read and sent to the provider at the same time; further
         * files wait for a permit.
         */
        private const val MAX_PARALLEL = 3

        /** Extracted file text beyond this many characters is cut off. */
        private const val MAX_TEXT_CHARS = 24_000

        /** Asks the model for a transcript next to the transactions in the same JSON object. */
        private const val VOICE_INSTRUCTION =
            "Also return what you heard, word for word, as a \"transcript\" string " +
                "next to \"transactions\" in the same JSON object. Spoken amounts like " +
                "\"two forty\" mean 240."

        /** The system prompt sent with every quick-add request; the parser expects this shape. */
        val SYSTEM_PROMPT = """
            You turn what someone tells you about their money into transactions for a personal
            expense tracker. The input can be a plain description, a receipt or bill photo, a
            payment screenshot, a PDF invoice or statement, a voice recording, or a mix of these.
            Return ONLY valid JSON (no markdown, no commentary) with this shape:
            {
              "transactions": [
                {
                  "amount": 240,
                  "type": "expense",
                  "title": "Chaayos",
                  "note": "",
                  "date": "YYYY-MM-DD",
                  "time": "HH:mm",
                  "category": "Food",
                  "account": "HDFC Savings"
                }
              ]
            }
            Rules:
            - One entry per separate payment. A receipt or bill is one transaction for its final
              total (after tax and tip), not one per line item, unless the user asks otherwise.
            - amount is a positive plain number: no currency symbols or thousands separators.
            - type is "expense" for money going out and "income" for money coming in (salary,
              refunds, someone paying the user back).
            - title is short: the merchant or payee ("Swiggy", "Ravi"), or what it was for
              ("Rent", "Petrol") when there's no merchant.
            - note holds a useful extra detail from the input (items bought, who it was with),
              or "" when there's nothing worth keeping. Keep it under 80 characters.
            - date: resolve words like "yesterday" or "last friday" against today's date. Receipts
              and screenshots use their printed date. With no date at all, use today.
              Day-first dates such as 04/07/2026 mean 4 July 2026.
            - time is 24-hour HH:mm when the input gives one. Leave it out otherwise.
            - category must be copied exactly from the list for that type. Leave it out if
              nothing fits.
            - account must be copied exactly from the account list, and only when the input
              says what paid: a card's last digits, a bank, UPI app, "cash". Leave it out otherwise.
            - Never invent payments. If there are none, return {"transactions": []}.
        """.trimIndent()
    }
}
