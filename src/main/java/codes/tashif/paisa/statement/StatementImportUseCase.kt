package codes.tashif.paisa.statement

import codes.tashif.paisa.ai.TransactionDraft
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import java.security.MessageDigest
import kotlinx.coroutines.flow.first

/** What one import did. */
data class StatementImportResult(val imported: Int, val duplicates: Int, val skipped: Int)

/**
 * Saves previewed statement rows into one account. Each row carries a hash of its account, date,
 * time, type, amount and title, so a line imported before counts as a duplicate instead of a
 * second copy.
 */
class StatementImportUseCase(
    private val transactionRepository: TransactionRepository,
    private val categoryRepository: CategoryRepository,
) {
    suspend fun import(rows: List<TransactionDraft>, accountId: Int): StatementImportResult {
        val categories = categoryRepository.getAllCategories().first()
        val now = formatDate(nowMillis(), "yyyy-MM-dd'T'HH:mm:ss")
        var imported = 0
        var duplicates = 0
        var skipped = 0
        val copies = HashMap<String, Int>()
        for (row in rows) {
            val sameType = categories.filter { it.type == row.type }
            val category = sameType.firstOrNull { it.name.equals(row.categoryName?.trim(), ignoreCase = true) }
                ?: row.categoryName?.let { categoryRepository.canonicalizeCategoryName(it, row.type) }
                    ?.let { name -> sameType.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?: categoryRepository.resolveCategoryName(row.title, row.type)
                    ?.let { name -> sameType.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?: sameType.firstOrNull()
            if (category == null) {
                skipped++
                continue
            }
            // A line the statement holds twice hashes apart from its first copy, so both are imported,
            // and importing the statement again finds each of them.
            val first = hashOf(row, accountId)
            val copy = copies.merge(first, 1, Int::plus)!!
            val hash = if (copy == 1) first else "$first#$copy"
            if (transactionRepository.getTransactionByHash(hash) != null) {
                duplicates++
                continue
            }
            transactionRepository.insertTransaction(
                Transaction(
                    amount = row.amount, type = row.type, categoryId = category.id, accountId = accountId,
                    note = row.note, transactionDate = "${row.date}T${row.time ?: "00:00"}:00",
                    createdAt = now, updatedAt = now, merchantName = row.title.ifBlank { null },
                    transactionHash = hash, source = "statement",
                ),
            )
            imported++
        }
        return StatementImportResult(imported, duplicates, skipped)
    }

    private fun hashOf(row: TransactionDraft, accountId: Int): String {
        val key = listOf("statement", accountId, row.date, row.time.orEmpty(), row.type, "%.2f".format(row.amount), row.title.lowercase())
            .joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
