package com.lanberio.parser.core.bank

import com.lanberio.parser.core.TransactionType
import java.math.BigDecimal

/**
 * Parser for Equity Bank Kenya SMS messages.
 *
 * Supported message formats:
 * 1) "VIRTUALPAY_NOT:Dear Customer,You have received Kshs8.00 from JANE SAMPLE 254700000000
 *     and Ref. 1A2B3C4XXXX has been credited to your Equity account bal 13.00"
 * 2) "VIRTUALPAY_NOT:Dear Customer, received Kshs100.00 from JOHN DOE 07****1234
 *     to your Equity account *1234. Ref. XXXXXXXX"
 * 3) "Kshs1500.00 has been credited to 254712345678 JOHN MARKS. Ref. 4F5G6H7J8K"
 */
class EquityBankKenyaParser : BankParser() {

    override fun getBankName() = "Equity Bank"

    override fun getCurrency() = "KES"

    override fun canHandle(sender: String): Boolean {
        // Normalize sender: uppercase and remove special characters like - _ and whitespace
        val normalized = sender.uppercase().replace(Regex("[\\s_-]"), "")
        return normalized.contains("EQUITY")
    }

    override fun extractAmount(message: String): BigDecimal? {
        // Match: Kshs8.00, Kshs100.00, KES. 1500.00 patterns
        val amountRegex = Regex(
            """(?:Kshs?|KES)\.?\s*([0-9,]+(?:\.\d{1,2})?)""",
            RegexOption.IGNORE_CASE
        )

        // If no amount follows the currency, look for one before it.
        val match = amountRegex.find(message)
            // Also match amount before currency: "1500.00 Kshs"
            ?: Regex("""([0-9,]+(?:\.\d{1,2})?)\s*(?:Kshs?|KES)\b""", RegexOption.IGNORE_CASE)
                .find(message)
            ?: return null

        // Commas are dropped, so "1,500.00" becomes 1500.00. Input that isn't a number gives null.
        return match.groupValues[1].replace(",", "").toBigDecimalOrNull()
    }

    override fun extractTransactionType(message: String): TransactionType? {
        val lowercase = message.lowercase()

        // Income must be checked first, because format 1 contains both "you have received" and
        // "has been credited to your Equity account".
        return when {
            // Income: "(You have) received Kshs... from" (formats 1 and 2)
            lowercase.contains(Regex("""\breceived\b""")) -> TransactionType.INCOME
            // Expense/transfer out: "has been credited to"
            lowercase.contains(Regex("""has\s+been\s+credited\s+to""")) -> TransactionType.EXPENSE
            else -> null
        }
    }

    override fun extractMerchant(message: String, sender: String): String? {
        // Pattern 1: "credited to 254712345678 JOHN MARKS. Ref."
        val creditedToRegex = Regex("""credited\s+to\s+(?:\+?\d{9,13}\s+)?(.+?)\.\s+Ref""", RegexOption.IGNORE_CASE)

        // Format 1 has no ". Ref" after "credited to", so it falls through to the "from" pattern.
        // The name there stops at the phone or masked number, e.g. "JOHN DOE" from "JOHN DOE
        // 07****1234".
        val rawName = creditedToRegex.find(message)?.groupValues?.get(1)?.trim()
            // Pattern 2: "received Kshs... from JOHN DOE 07****1234"
            ?: Regex("""received\s+.+?\s+from\s+(.+?)\s+(?:[0-9*X]{4,}|to\s+your)""", RegexOption.IGNORE_CASE)
                .find(message)?.groupValues?.get(1)?.trim()
            ?: return null

        val clean = cleanMerchantName(rawName)
        return if (isValidMerchantName(clean)) clean else null
    }

    override fun extractReference(message: String): String? {
        // "Ref. 1A2B3C4XXXX has been credited" or "Ref. XXXXXXXX"
        val refPattern = Regex("""\bRef\.\s+([A-Z0-9]+)""", RegexOption.IGNORE_CASE)

        return refPattern.find(message)?.groupValues?.get(1)
    }

    override fun extractAccountLast4(message: String): String? {
        // "to your Equity account *1234"
        val match = Regex("""to\s+your\s+Equity\s+account\s+[0-9*X]*?(\d{4})\b""", RegexOption.IGNORE_CASE)
            .find(message)

        // The lazy prefix lets the last four digits be captured, e.g. "*1234" gives "1234".
        return match?.groupValues?.get(1)
    }
}
