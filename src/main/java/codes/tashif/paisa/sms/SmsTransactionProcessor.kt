package codes.tashif.paisa.sms

import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.UnrecognizedSms
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.platform.formatDate
import com.lanberio.parser.core.GenericTransactionExtractor
import com.lanberio.parser.core.ParsedTransaction
import com.lanberio.parser.core.TransactionType
import com.lanberio.parser.core.bank.BankParserFactory
import kotlinx.coroutines.flow.first
import java.security.MessageDigest

/**
 * Turns one inbox message into a transaction: a bank parser that claims the sender reads it, else
 * the generic extractor when it is confident enough. The account is matched by bank and last 4
 * digits (or created), merchant rules pick the category, and the message hash keeps a message from
 * being stored twice. A payment-looking message nothing could read is kept for review.
 */
class SmsTransactionProcessor(
    private val transactionRepository: TransactionRepository,
    private val accountRepository: AccountRepository,
    private val categoryRepository: CategoryRepository,
    private val smsInboxRepository: SmsInboxRepository,
) {
    enum class Outcome { SAVED, DUPLICATE, UNRECOGNIZED, SKIPPED }

    suspend fun process(sender: String, body: String, timestamp: Long): Outcome {
        val parsed = BankParserFactory.getParser(sender)?.parse(body, sender, timestamp)
            ?: GenericTransactionExtractor.extract(sender, body, timestamp)
                ?.takeIf { it.confidence >= GenericTransactionExtractor.SUGGEST_AT }?.transaction
        if (parsed == null) return keepUnrecognized(sender, body, timestamp)

        val hash = sha256("$sender|$timestamp|$body")
        // Cheaper than matching the account and category again for a message already stored.
        if (transactionRepository.getTransactionByHash(hash) != null) return Outcome.DUPLICATE

        val type = if (parsed.type == TransactionType.INCOME) "income" else "expense"
        val accountId = accountFor(parsed)
        val now = nowIso()
        // A balance printed in another currency than the amount's is not this account's balance.
        val balance = parsed.balance?.takeIf { parsed.balanceCurrency == null }?.toDouble()
        val transaction = Transaction(
            amount = parsed.amount.toDouble(),
            type = type,
            categoryId = categoryFor(parsed.merchant, type),
            accountId = accountId,
            transactionDate = formatDate(timestamp, "yyyy-MM-dd'T'HH:mm:ss"),
            createdAt = now,
            updatedAt = now,
            merchantName = parsed.merchant,
            bankName = parsed.bankName,
            smsBody = body,
            smsSender = sender,
            accountNumber = parsed.accountLast4,
            balanceAfter = balance,
            transactionHash = hash,
            source = "sms",
            currency = parsed.currency,
            reference = parsed.reference,
        )
        val id = transactionRepository.insertSmsTransaction(transaction, balance)
        return if (id == -1L) Outcome.DUPLICATE else Outcome.SAVED
    }

    /** Only a message that reads like a payment is kept; chat, OTPs and failed payments are not. */
    private suspend fun keepUnrecognized(sender: String, body: String, timestamp: Long): Outcome {
        if (GenericTransactionExtractor.isNeverTransaction(sender, body) ||
            GenericTransactionExtractor.directionOf(body) == null
        ) return Outcome.SKIPPED
        val id = smsInboxRepository.insertUnrecognizedSms(
            UnrecognizedSms(sender = sender, body = body, bodyHash = sha256(body), timestamp = timestamp, createdAt = nowIso()),
        )
        return if (id == -1L) Outcome.DUPLICATE else Outcome.UNRECOGNIZED
    }

    private suspend fun accountFor(parsed: ParsedTransaction): Int {
        val bank = parsed.bankName
        val last4 = parsed.accountLast4
        val found = if (last4 != null) {
            accountRepository.getAccountByBankAndLast4(bank, last4) ?: accountRepository.getAccountByBankWithoutLast4(bank)
        } else {
            accountRepository.getAccountByBankName(bank)
        }
        if (found != null) return found.id
        val card = parsed.isFromCard || parsed.type == TransactionType.CREDIT
        return accountRepository.insertAccount(
            Account(
                name = if (last4 != null) "$bank ••$last4" else bank,
                type = if (card) "Credit Card" else "Bank",
                icon = if (card) "credit_card" else "account_balance",
                bankName = bank,
                accountLast4 = last4,
                creditLimit = parsed.creditLimit?.toDouble(),
            ),
        ).toInt()
    }

    /** The category a merchant rule names, else "Other" of the type. */
    private suspend fun categoryFor(merchant: String?, type: String): Int {
        val name = categoryRepository.resolveCategoryName(merchant, type) ?: "Other"
        val ofType = categoryRepository.getAllCategories().first().filter { it.type == type }
        return (ofType.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: ofType.firstOrNull { it.name == "Other" } ?: ofType.first()).id
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
