package codes.tashif.paisa.export

import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.flow.first

@Suppress("MaxLineLength")
class TransactionExporter(
    private val transactionsRepository: TransactionRepository,
    private val settingsRepository: SettingsRepository,
    /** Null on platforms without a PDF renderer — see [supportsPdf]. */
    private val pdfRenderer: PdfStatementRenderer?,
) {

    val supportsPdf: Boolean get() = pdfRenderer != null

    /** Builds the CSV and writes it into [sink]. Returns false if the export failed. The [sink] is always closed. */
    suspend fun writeCsv(sink: ExportSink): Boolean = try {
        // first() takes one snapshot instead of collecting the flow forever.
        val transactions = transactionsRepository.allTransactions.first()
        val sb = StringBuilder()

        // CSV Header
        sb.append("Transaction ID,Date,Type,Amount,Currency,Note,Category,Account,Merchant,Bank,Source,Reference,Tags\n")

        // Data rows
        transactions.forEach { transaction ->
            sb.append("${transaction.id},")
            sb.append("${transaction.transactionDate},")
            sb.append("${transaction.type},")
            sb.append("${transaction.amount},")
            sb.append("${transaction.currency},")
            sb.append("${transaction.note.csvEscape()},")
            sb.append("${transaction.categoryName.csvEscape()},")
            sb.append("${transaction.accountName.csvEscape()},")
            // Null becomes an empty quoted field rather than the text "null".
            sb.append("${transaction.merchantName.orEmpty().csvEscape()},")
            sb.append("${transaction.bankName.orEmpty().csvEscape()},")
            sb.append("${transaction.source},")
            sb.append("${transaction.reference.orEmpty().csvEscape()},")
            sb.append("${transaction.tags.csvEscape()}\n")
        }

        sink.write(sb.toString().encodeToByteArray())
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        sink.close()
    }

    /**
     * Renders the PDF statement and streams the bytes into [sink]. Returns false —
     * without writing — if no renderer is available on this platform. The [sink] is
     * always closed.
     */
    suspend fun writePdf(sink: ExportSink): Boolean = try {
        // error() throws into the catch below, so a missing renderer returns false before anything
        // is written.
        val renderer = pdfRenderer
            ?: error("PDF export isn't available here")
        // Falls back to "₹" when no settings exist or they hold no currency.
        val currency = settingsRepository.settings.first()?.currency ?: "₹"
        // The PDF lists transactions oldest first, while the CSV keeps repository order.
        val transactions = transactionsRepository.allTransactions.first()
            .sortedBy { it.transactionDate }
        sink.write(renderer.render(currency, transactions))
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        sink.close()
    }

    /**
     * Doubles every quote and wraps the whole value in quotes, so commas, quotes or line breaks in
     * free text stay inside one field: He said "hi", ok becomes "He said ""hi"", ok".
     */
    private fun String.csvEscape(): String {
        val escaped = replace("\"", "\"\"")
        return "\"$escaped\""
    }
}
