/*
 * Contract for turning a currency label and transactions into PDF statement bytes, suspending
 * while it renders.
 */
package codes.tashif.paisa.export

import codes.tashif.paisa.data.TransactionWithDetails

/**
 * Platform-side renderer for transaction statements.
 */
interface PdfStatementRenderer {
    suspend fun render(
        currency: String,
        txList: List<TransactionWithDetails>,
    ): ByteArray
}
