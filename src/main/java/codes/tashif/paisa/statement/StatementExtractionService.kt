/*
 * Turns picked statement files into transaction drafts through the AI ladders. extract first plans
 * every source into (service, request) pairs, which gives the progress a total before any call
 * runs. It then runs each request in order, with a header of date, currency, categories and file
 * name in front of the prompt, and parses every reply into drafts. A file that fails becomes one
 * "name: reason" entry in failures and does not stop the other files. Coroutine cancellation is
 * always rethrown rather than recorded.
 */
package codes.tashif.paisa.statement

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.QuickAddContext
import codes.tashif.paisa.ai.TransactionDraft
import codes.tashif.paisa.ai.TransactionDraftParser
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.provider.LlmRequest
import java.util.concurrent.CancellationException

/** How far a statement extraction has got. [currentFile] is 1-based. */
data class StatementProgress(val completedChunks: Int, val totalChunks: Int, val currentFile: Int, val totalFiles: Int)

/** The transactions read from the picked files, and the files that gave none. */
data class StatementExtraction(val drafts: List<TransactionDraft>, val failures: List<String>)

/**
 * Reads statements with the AI ladders: text (CSV, text, PDF text layer) in chunks on
 * STATEMENT_IMPORT, photos on STATEMENT_PHOTOS, and a PDF without text as the PDF itself.
 */
class StatementExtractionService(private val ladderRunner: AiLadderRunner) {

    fun canRun(): Boolean = ladderRunner.canRun(AiService.STATEMENT_IMPORT)

    suspend fun extract(
        sources: List<StatementSource>,
        context: QuickAddContext,
        onProgress: (StatementProgress) -> Unit = {},
    ): StatementExtraction {
        // Each file is split into its requests first, so the progress has a total from the start.
        val plans = sources.map { source ->
            try {
                // Planning can fail for one file, for example when it is too large or unreadable.
                // That error is kept as a failed Result, so the loop below can report it under the
                // file's name.
                Result.success(plan(source))
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the coroutine ends the whole extraction instead of
                // being logged as a failed file.
                throw cancelled
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        // Only files whose plan succeeded add requests. For example, a CSV split into 3 chunks, a
        // photo and one unreadable file give a total of 4.
        val total = plans.sumOf { it.getOrNull()?.size ?: 0 }
        var done = 0
        val drafts = mutableListOf<TransactionDraft>()
        val failures = mutableListOf<String>()
        sources.forEachIndexed { index, source ->
            val name = runCatching { source.displayName() }.getOrNull() ?: source.name ?: "File ${index + 1}"
            // Reported before the file's first request, so the UI can show which file is running
            // even while done has not moved.
            onProgress(StatementProgress(done, total, index + 1, sources.size))
            val requests = plans[index].getOrElse {
                failures += "$name: ${it.message ?: "Couldn't read it"}"
                return@forEachIndexed
            }
            val found = mutableListOf<TransactionDraft>()
            var error: String? = null
            for (request in requests) {
                try {
                    // The header goes in front of every chunk's own prompt, so each chunk reaches
                    // the model with today's date, currency, categories and file name.
                    val reply = ladderRunner.run(request.first, request.second.copy(prompt = header(context, name) + request.second.prompt))
                    // Overlapping chunks can read the same line twice, and a statement can hold the same
                    // line twice: a draft is kept as many times as the one reply that has the most copies of it.
                    val copies = HashMap<TransactionDraft, Int>()
                    // found is read before this reply's drafts are added. Say chunk 1 gave draft A
                    // twice. If chunk 2 gives A once, that copy has count 1, not above 2, so it is
                    // dropped. If chunk 2 gives A three times, only the third copy is kept.
                    found += TransactionDraftParser.parse(reply.text, context.today)
                        .filter { draft -> copies.merge(draft, 1, Int::plus)!! > found.count { it == draft } }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    // Only the last failed request's message is kept. Later chunks still run, and
                    // drafts from chunks that succeeded are kept.
                    error = e.message ?: "The AI call failed"
                }
                // done goes up after every request, failed or not, so progress always reaches
                // total.
                onProgress(StatementProgress(++done, total, index + 1, sources.size))
            }
            // A file with drafts but one failed chunk is listed as a failure, and its drafts are
            // still returned.
            if (found.isEmpty() || error != null) failures += "$name: ${error ?: "No transactions found in it"}"
            drafts += found
        }
        return StatementExtraction(drafts, failures)
    }

    /**
     * Each kind is tried in order: an image goes to STATEMENT_PHOTOS, then a text layer in chunks,
     * then a PDF without text sent whole. Anything else throws, and extract records that as the
     * file's failure.
     */
    private suspend fun plan(source: StatementSource): List<Pair<AiService, LlmRequest>> {
        if (StatementImageReader.isImage(source)) {
            return listOf(AiService.STATEMENT_PHOTOS to request("Read the attached statement photo.").copy(image = StatementImageReader.read(source)))
        }
        val text = StatementTextExtractor.extract(source)
        if (text.isNotBlank()) {
            val chunks = StatementTextExtractor.chunkText(text)
            return chunks.mapIndexed { i, chunk ->
                val part = if (chunks.size > 1) "Part ${i + 1} of ${chunks.size} of the statement" else "The statement"
                AiService.STATEMENT_IMPORT to request("$part:\n\n$chunk")
            }
        }
        if (StatementTextExtractor.isPdf(source)) {
            val pdf = StatementTextExtractor.readPdf(source) ?: throw LlmException("Couldn't open this PDF")
            return listOf(AiService.STATEMENT_IMPORT to request("Read the attached statement PDF.").copy(pdf = pdf))
        }
        throw LlmException("Couldn't read this file. Try a PDF, a CSV or a photo.")
    }

    /**
     * Every request asks for JSON and is tagged with the STATEMENT_IMPORT feature id, photo
     * requests included.
     */
    private fun request(prompt: String) =
        LlmRequest(system = SYSTEM_PROMPT, prompt = prompt, json = true, feature = AiService.STATEMENT_IMPORT.id)

    /**
     * An empty category list becomes "none", so the model still sees a line for each type.
     */
    private fun header(context: QuickAddContext, name: String) = buildString {
        append("Today is ${context.weekday}, ${context.today}. The user's currency is ${context.currency}.\n")
        append("Expense categories: ${context.expenseCategories.joinToString(", ").ifEmpty { "none" }}\n")
        append("Income categories: ${context.incomeCategories.joinToString(", ").ifEmpty { "none" }}\n")
        append("File: \"$name\"\n\n")
    }

    companion object {
        val SYSTEM_PROMPT = """
            You read bank and card statements for a personal expense tracker.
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
                  "category": "Food"
                }
              ]
            }
            Rules:
            - One entry per statement line that moved money. Leave out opening and closing
              balances, totals and headers.
            - amount is a positive plain number: no currency symbols or thousands separators.
            - type is "expense" for debits and "income" for credits.
            - title is the merchant or payee, short and readable.
            - date is the line's date as YYYY-MM-DD. Day-first dates such as 04/07/2026 mean 4 July 2026.
            - time only when the line shows one.
            - category must be copied exactly from the list for that type. Leave it out if nothing fits.
            - Never invent lines. If there are none, return {"transactions": []}.
        """.trimIndent()
    }
}
