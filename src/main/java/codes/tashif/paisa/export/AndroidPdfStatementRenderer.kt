/*
 * Renders transactions into an in-memory, multi-page PDF statement and returns its bytes, working
 * on the IO dispatcher. Transactions are cut into equal chunks, one per page. Each page gets a
 * header (full on page one, a short title later), a shaded table header, striped rows and a
 * footer. Pages are started, drawn and finished in turn on one PdfDocument, which is written to a
 * byte buffer after the last page.
 */
package codes.tashif.paisa.export

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import codes.tashif.paisa.data.TransactionWithDetails
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidPdfStatementRenderer : PdfStatementRenderer {
    override suspend fun render(currency: String, txList: List<TransactionWithDetails>): ByteArray = withContext(Dispatchers.IO) {
        val pdfDocument = PdfDocument()
        // A4 size in PostScript points, the unit PdfDocument pages use.
        val pageWidth = 595
        val pageHeight = 842
        val marginX = 40f
        val marginY = 40f
        
        val rowHeight = 24f
        val headerHeight = 140f
        val contentBottomMargin = 40f
        // Space left for rows after the first page's header, the 35-point table header band and
        // the bottom margin. Later pages have a shorter header but get the same row count.
        val contentHeightPerPage = pageHeight - headerHeight - (rowHeight + 11f) - contentBottomMargin
        // (842 - 140 - 35 - 40) / 24 = 26.13, so 26 rows per page; coerceAtLeast keeps chunked from
        // getting a size below 1.
        val maxRowsPerPage = (contentHeightPerPage / rowHeight).toInt().coerceAtLeast(1)
        
        val primaryColor = Color.parseColor("#0B6E4F")
        // An empty list still yields one page, so the output always has a header, an empty table
        // and "Page 1 of 1".
        val pages = if (txList.isEmpty()) listOf(emptyList()) else txList.chunked(maxRowsPerPage)
        
        pages.forEachIndexed { index, pageTxs ->
            val pageNum = index + 1
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas
            
            val paint = Paint().apply { isAntiAlias = true }
            val textPaint = Paint().apply {
                color = Color.BLACK
                textSize = 10f
                isAntiAlias = true
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            val boldPaint = Paint().apply {
                color = Color.BLACK
                textSize = 10f
                isAntiAlias = true
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            val titlePaint = Paint().apply {
                color = Color.parseColor("#121212")
                textSize = 24f
                isAntiAlias = true
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            val subtitlePaint = Paint().apply {
                color = Color.GRAY
                textSize = 10f
                isAntiAlias = true
            }
            
            var currentY = marginY
            
            // Draw Header only on the first page
            if (index == 0) {
                // Cursor trace: starts at 40, title baseline at 54, then 78, 92 and 116 for the
                // rule, ending at 140, which matches headerHeight.
                canvas.drawText("PAISA", marginX, currentY + 14f, titlePaint)
                currentY += 38f
                val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                canvas.drawText("Generated on: $dateStr", marginX, currentY, subtitlePaint)
                currentY += 14f
                canvas.drawText("Total Transactions: ${txList.size}", marginX, currentY, subtitlePaint)
                currentY += 24f
                
                paint.color = primaryColor
                canvas.drawRect(marginX, currentY, pageWidth - marginX, currentY + 4, paint)
                currentY += 24f
            } else {
                // Continuation pages move the cursor from 40 to only 70, so their table starts
                // higher than on page one.
                canvas.drawText("PAISA - Transactions Statement (Page $pageNum)", marginX, currentY + 4f, boldPaint)
                currentY += 12f
                paint.color = primaryColor
                canvas.drawRect(marginX, currentY, pageWidth - marginX, currentY + 2, paint)
                currentY += 18f
            }
            
            // Table Header
            paint.color = Color.parseColor("#EEEEEE")
            // The band is rowHeight + 11 = 35 points tall, and header text baselines sit 22 points
            // below its top.
            canvas.drawRect(marginX, currentY, pageWidth - marginX, currentY + rowHeight + 11f, paint)
            
            val col1 = marginX + 5f // Date
            val col2 = marginX + 75f // Time
            val col3 = marginX + 135f // Account
            val col4 = marginX + 235f // Category
            val col5 = marginX + 345f // Type
            val col6 = marginX + 425f // Amount
            
            canvas.drawText("Date", col1, currentY + 22f, boldPaint)
            canvas.drawText("Time", col2, currentY + 22f, boldPaint)
            canvas.drawText("Account", col3, currentY + 22f, boldPaint)
            canvas.drawText("Category", col4, currentY + 22f, boldPaint)
            canvas.drawText("Type", col5, currentY + 22f, boldPaint)
            canvas.drawText("Amount ($currency)", col6, currentY + 22f, boldPaint)
            currentY += rowHeight + 11f
            
            // Table Rows
            pageTxs.forEachIndexed { rowIndex, tx ->
                // Alternating row stripes
                if (rowIndex % 2 == 0) {
                    // rowIndex restarts at 0 on each page, so every page's first row is shaded.
                    paint.color = Color.parseColor("#F9F9F9")
                    canvas.drawRect(marginX, currentY, pageWidth - marginX, currentY + rowHeight, paint)
                }
                
                // Draw row content
                val parts = tx.transactionDate.split("T")
                // split returns at least one element, so a date with no "T" is shown whole and the
                // time cell stays empty. With a "T", take(5) keeps the HH:mm of a time such as
                // 14:30:00.
                val datePart = parts.getOrNull(0) ?: ""
                val timePart = parts.getOrNull(1)?.take(5) ?: ""
                
                canvas.drawText(datePart, col1, currentY + 16f, textPaint)
                canvas.drawText(timePart, col2, currentY + 16f, textPaint)
                canvas.drawText(truncateForPdf(tx.accountName, 12), col3, currentY + 16f, textPaint)
                canvas.drawText(truncateForPdf(tx.categoryName, 15), col4, currentY + 16f, textPaint)
                // Copies textPaint so the bold, colored type text leaves the paint used by other
                // cells unchanged. Income in any letter case gets one color, and every other type
                // gets another.
                val typePaint = Paint(textPaint).apply {
                    color = if (tx.type.equals("income", ignoreCase = true)) {
                        Color.parseColor("#00796B")
                    } else {
                        Color.parseColor("#D32F2F")
                    }
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                }
                val typeStr = tx.type.uppercase()
                canvas.drawText(typeStr, col5, currentY + 16f, typePaint)
                
                // The currency is prefixed with no space or grouping, e.g. "$" and 1234.5 give
                // "$1234.50". The decimal separator follows the default locale.
                val amountStr = String.format(Locale.getDefault(), "%s%.2f", currency, tx.amount)
                canvas.drawText(amountStr, col6, currentY + 16f, textPaint)
                
                currentY += rowHeight
            }
            
            // Draw Footer
            canvas.drawText("Page $pageNum of ${pages.size}", pageWidth - marginX - 60f, pageHeight - 20f, subtitlePaint)
            
            // Each page must be finished before the next startPage call and before writeTo.
            pdfDocument.finishPage(page)
        }
        
        val outputStream = ByteArrayOutputStream()
        pdfDocument.writeTo(outputStream)
        pdfDocument.close()
        
        return@withContext outputStream.toByteArray()
    }

    /**
     * Caps text at maxLength characters including the two-dot suffix. An 18-character name with
     * limit 15 keeps 13 characters plus "..". Text at or under the limit is returned unchanged.
     */
    private fun truncateForPdf(text: String, maxLength: Int): String {
        return if (text.length > maxLength) {
            text.take(maxLength - 2) + ".."
        } else {
            text
        }
    }
}
