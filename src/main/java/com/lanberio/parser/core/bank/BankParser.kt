package com.lanberio.parser.core.bank

import com.lanberio.parser.core.ParsedTransaction
import com.lanberio.parser.core.TransactionType
import java.math.BigDecimal

/**
 * Base of every bank SMS parser. A subclass claims its senders with [canHandle]; the default
 * [parse] builds a [ParsedTransaction] from the extract* methods, which a subclass overrides
 * where its bank writes a field differently, or it overrides [parse] as a whole.
 */
abstract class BankParser {

    abstract fun getBankName(): String

    /** ISO 4217 code of the amounts this bank writes. */
    open fun getCurrency(): String = "INR"

    abstract fun canHandle(sender: String): Boolean

    /** Null when the body is not a transaction or has no amount or direction. */
    open fun parse(smsBody: String, sender: String, timestamp: Long): ParsedTransaction? {
        if (!isTransactionMessage(smsBody)) return null
        val amount = extractAmount(smsBody) ?: return null
        val type = extractTransactionType(smsBody) ?: return null
        return ParsedTransaction(
            amount = amount,
            type = type,
            merchant = extractMerchant(smsBody, sender),
            reference = extractReference(smsBody),
            accountLast4 = extractAccountLast4(smsBody),
            balance = extractBalance(smsBody),
            smsBody = smsBody,
            sender = sender,
            timestamp = timestamp,
            bankName = getBankName(),
            currency = getCurrency(),
        )
    }

    open fun isTransactionMessage(message: String): Boolean =
        !isNonTransactionMessage(message) && TRANSACTION_WORD.containsMatchIn(message)

    open fun extractAmount(message: String): BigDecimal? {
        val amount = Regex(
            """(?:Rs\.?|INR|₹|${Regex.escape(getCurrency())})\s*([0-9][0-9,]*(?:\.\d{1,2})?)""",
            RegexOption.IGNORE_CASE,
        )
        return amount.find(message)?.groupValues?.get(1)?.replace(",", "")?.toBigDecimalOrNull()
    }

    open fun extractMerchant(message: String, sender: String): String? =
        MERCHANT.findAll(message)
            .map { cleanMerchantName(it.groupValues[1]) }
            .firstOrNull { isValidMerchantName(it) }

    open fun extractReference(message: String): String? =
        REFERENCE.find(message)?.groupValues?.get(1)

    open fun extractAccountLast4(message: String): String? =
        ACCOUNT.find(message)?.groupValues?.get(1)

    open fun extractBalance(message: String): BigDecimal? =
        BALANCE.find(message)?.groupValues?.get(1)?.replace(",", "")?.toBigDecimalOrNull()

    open fun extractTransactionType(message: String): TransactionType? {
        val verb = DIRECTION.find(message) ?: return null
        return if (verb.groups[1] != null) TransactionType.EXPENSE else TransactionType.INCOME
    }

    /** OTPs, reminders, offers and requests: texts that name money but move none. */
    protected fun isNonTransactionMessage(message: String): Boolean =
        NON_TRANSACTION.containsMatchIn(message)

    /** Drops trailing punctuation and a trailing date or time, and collapses spaces. */
    protected fun cleanMerchantName(name: String): String =
        name.replace(Regex("""\s+"""), " ")
            .replace(Regex("""\s+(?:on|dated)\s+\d.*$""", RegexOption.IGNORE_CASE), "")
            .trim()
            .trimEnd('.', ',', ';', ':', '-')
            .trim()

    /** At least two characters, a letter among them, and not a bare reference or account word. */
    protected fun isValidMerchantName(name: String): Boolean =
        name.length >= 2 && name.any { it.isLetter() } && !NOT_A_NAME.matches(name)

    private companion object {
        val TRANSACTION_WORD = Regex(
            """\b(?:debited|credited|spent|paid|received|withdrawn|withdrawal|deposited|purchase[d]?|sent|transferred)\b""",
            RegexOption.IGNORE_CASE,
        )
        val NON_TRANSACTION = Regex(
            """\b(?:OTP|one[\s-]time\s+password|verification\s+code|do\s+not\s+share|will\s+be\s+(?:debited|credited)|is\s+due|due\s+(?:on|by)|reminder|has\s+requested|requested\s+money|offer|pre-?approved)\b""",
            RegexOption.IGNORE_CASE,
        )
        val DIRECTION = Regex(
            """\b(?:(debited|spent|paid|withdrawn|withdrawal|purchased?|sent|transferred)|(credited|received|deposited|refunded))\b""",
            RegexOption.IGNORE_CASE,
        )
        val MERCHANT = Regex(
            """\b(?:at|to|from)\s+([A-Za-z][^,;\n]*?)(?=\s+(?:on|via|ref|using|avl|bal)\b|\.\s|[,;\n]|\.?$)""",
            RegexOption.IGNORE_CASE,
        )
        val REFERENCE = Regex(
            """\b(?:Ref(?:erence)?|Txn|UTR)(?:\s*(?:No|ID|#))?\.?\s*[:.-]?\s*([A-Za-z0-9]*\d[A-Za-z0-9]*)""",
            RegexOption.IGNORE_CASE,
        )
        val ACCOUNT = Regex(
            """\b(?:a/c|acct|account|card)(?:\s*(?:no\.?|number|ending(?:\s+with)?))?[\s:.-]*[xX*\d]*?(\d{4})\b""",
            RegexOption.IGNORE_CASE,
        )
        val BALANCE = Regex(
            """\b(?:bal|balance)\b[\s:.-]*(?:is\s+)?(?:Rs\.?|INR|₹|[A-Z]{3})?\.?\s*([0-9][0-9,]*(?:\.\d{1,2})?)""",
            RegexOption.IGNORE_CASE,
        )
        val NOT_A_NAME = Regex("""(?i)(?:your|you|a/c|ac|acct|account|card)\b.*""")
    }
}
