package com.lanberio.parser.core.bank

import com.lanberio.parser.core.ParsedTransaction
import com.lanberio.parser.core.TransactionType
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Parser for Dubai First Bank SMS messages
 *
 * Handles card-purchase and refund notifications. Example format:
 *   Dear Customer, Your credit Card ending with: 1234 has been debited with
 *     Amount: AED 0.01 on 14/07/2026 23:59. At: AMAZON. Available Balance: AED 15,000.00.
 *
 * A refund, reversal or reversed keyword before the card reference marks the
 * message as income; everything else is treated as a card spend.
 */
class DubaiFirstParser : UAEBankParser() {

    override fun getBankName() = "Dubai First"

    override fun canHandle(sender: String): Boolean {
        // Spaces, underscores and hyphens are removed, so "Dubai-First" and "DUBAI_FIRST" both
        // match.
        val cleanSender = sender.uppercase().replace(Regex("[\\s_-]"), "")
        return cleanSender == "DUBAIFIRST"
    }

    override fun parse(smsBody: String, sender: String, timestamp: Long): ParsedTransaction? {
        val cardMatch = CARD.find(smsBody) ?: return null
        val amountMatch = AMOUNT.find(smsBody) ?: return null
        // Commas are grouping separators: "15,000.00" becomes 15000.00.
        val amount = amountMatch.groupValues[2].replace(",", "").toBigDecimalOrNull()
            ?: return null
        val currency = amountMatch.groupValues[1].uppercase()
        val availableBalanceMatch = AVAILABLE.find(smsBody)

        // Only text before the card reference is checked, so a refund word in the merchant name or
        // later text never turns a spend into income.
        val prefix = smsBody.substring(0, cardMatch.range.first)
        val transactionType = if (REFUND.containsMatchIn(prefix)) {
            TransactionType.INCOME
        } else {
            TransactionType.CREDIT
        }

        val merchant = MERCHANT.find(smsBody)?.groupValues?.get(1)?.trim()?.ifEmpty { null }

        // The balance currency is set only when it differs from the amount currency.
        return ParsedTransaction(
            amount,
            transactionType,
            merchant,
            null,
            cardMatch.groupValues[1],
            null,
            availableBalanceMatch?.groupValues?.get(2)
                ?.replace(",", "")
                ?.toBigDecimalOrNull(),
            smsBody,
            sender,
            timestamp,
            getBankName(),
            isFromCard = true,
            currency = currency,
            balanceCurrency = availableBalanceMatch?.groupValues?.get(1)?.uppercase()
                ?.takeIf { it != currency }
        )
    }

    private companion object {
        const val NUM = "([0-9,]+(?:\\.\\d{1,2})?)"
        val AMOUNT = Regex("""\bAmount:\s*([A-Z]{3})\s*$NUM""", RegexOption.IGNORE_CASE)
        val CARD = Regex("""Card\s+ending\s+with:\s*(\d{4})""", RegexOption.IGNORE_CASE)
        /**
         * Lazy match stops at a newline, "Date:", "Available Balance:" or the end, so the balance
         * text is never taken as part of the merchant; a full stop ending the name is left out.
         */
        val MERCHANT = Regex("""\bAt:\s*(.+?)\.?\s*(?=\n|\bDate:|\bAvailable\s+Balance:|$)""",
            RegexOption.IGNORE_CASE)
        val AVAILABLE = Regex("""Available\s+Balance:\s*([A-Z]{3})\s*$NUM""",
            RegexOption.IGNORE_CASE)
        val REFUND = Regex("""\b(?:refund|reversal|reversed)\b""",
            RegexOption.IGNORE_CASE)
    }
}
