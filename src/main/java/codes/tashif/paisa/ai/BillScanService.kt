/*
 * Routes a bill file through one of three request shapes, then turns the model's JSON reply into a
 * ScannedBill. scan picks the shape, and complete wraps each request with the same system prompt,
 * JSON mode and feature tag and runs it on the QUICK_ADD ladder service. BillScanParser then reads
 * the reply text. canRun checks that same service, so callers can test it before scanning.
 */
package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.provider.LlmRequest
import codes.tashif.paisa.statement.StatementImageReader
import codes.tashif.paisa.statement.StatementSource
import codes.tashif.paisa.statement.StatementTextExtractor

/**
 * Turns a photo of a bill, or a PDF invoice, into an itemised tally.
 *
 * An image is attached for the ladder to send. Any other file is read into
 * text first; a PDF with no readable text is attached whole instead.
 */
class BillScanService(private val ladderRunner: AiLadderRunner) {

    fun canRun(): Boolean = ladderRunner.canRun(AiService.QUICK_ADD)

    suspend fun scan(file: StatementSource): ScannedBill {
        val raw = when {
            StatementImageReader.isImage(file) -> {
                val image = StatementImageReader.read(file)
                complete(prompt = "Read the attached bill.", image = image)
            }

            else -> {
                val text = StatementTextExtractor.extract(file)
                // Text takes priority over attaching the file. Any non-blank extracted text is
                // sent, cut to its first 24,000 characters, so a 30,000-character invoice loses
                // its last 6,000.
                when {
                    text.isNotBlank() ->
                        complete(prompt = "The bill's text:\n\n${text.take(MAX_TEXT_CHARS)}")

                    // This is reached only when extraction gave blank text. A PDF is then attached
                    // whole, and any other file ends in the error below.
                    StatementTextExtractor.isPdf(file) -> {
                        val pdf = StatementTextExtractor.readPdf(file)
                            ?: throw LlmException("Couldn't open this PDF")
                        complete(prompt = "Read the attached bill.", pdf = pdf)
                    }

                    else -> throw LlmException(
                        "Couldn't read this file. Try a photo of the bill.",
                    )
                }
            }
        }

        val bill = BillScanParser.parse(raw)
        // The system prompt asks for an empty items list when nothing is legible, and that outcome
        // is raised as an error rather than returned as an empty bill.
        if (bill.items.isEmpty()) throw LlmException("No items found on that bill")
        return bill
    }

    /**
     * At most one attachment is passed by scan. Everything else in the request is fixed here, and
     * only the reply text is returned.
     */
    private suspend fun complete(
        prompt: String,
        image: LlmImage? = null,
        pdf: LlmPdf? = null,
    ): String =
        ladderRunner.run(
            AiService.QUICK_ADD,
            LlmRequest(
                system = SYSTEM_PROMPT,
                prompt = prompt,
                json = true,
                image = image,
                pdf = pdf,
                feature = "bill_scan",
            ),
        ).text

    companion object {
        /** Most characters of extracted bill text sent to the model. */
        private const val MAX_TEXT_CHARS = 24_000

        /**
         * trimMargin strips each line up to its leading bar, so this indentation never reaches the
         * model.
         */
        val SYSTEM_PROMPT = """
            |You read restaurant bills, grocery receipts and invoices so friends can split them.
            |Return ONLY valid JSON (no markdown, no commentary) with this shape:
            |{
            |  "items": [
            |    { "name": "Paneer tikka", "amount": 320 }
            |  ],
            |  "total": 1180
            |}
            |Rules:
            |- One entry per line item, in the order printed. Keep names short, as printed.
            |- amount is what that line cost in all: quantity times unit price. A positive plain
            |  number with no currency symbol or thousands separators.
            |- Items only. Leave out tax, GST, VAT, service charge, tip, delivery fee, packing
            |  charges, round off and discounts. They are worked out from the total.
            |- total is the final amount paid, after every tax, charge and discount. Leave it out
            |  if the bill doesn't show one.
            |- Never invent items. If you can't read any, return {"items": []}.
        """.trimMargin()
    }
}
