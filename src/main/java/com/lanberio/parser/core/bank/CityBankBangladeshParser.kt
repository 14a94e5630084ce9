package com.lanberio.parser.core.bank

import com.lanberio.parser.core.TransactionType
import java.math.BigDecimal

/**
 * Parser for City Bank Bangladesh transaction SMS (E-COMM/POS purchases,
 * CityTouch and ATM withdrawals). Only handles the "CITYBANK" sender.
 *
 * Expected SMS layout (5 lines):
 *   <date, e.g. 14-Dec-2025>
 *   <channel> TXN            (E-COMM/POS, CITYTOUCH or ATM)
 *   Tk <amount> Purchased|Withdrawal
 *   Tk <balance> Balance
 *   A/C:****1234
 */
class CityBankBangladeshParser : BankParser() {

    override fun getBankName() = "City Bank (Bangladesh)"

    override fun getCurrency() = "BDT"

    override fun canHandle(sender: String): Boolean {
        // Spaces, underscores and hyphens are dropped first, so "City-Bank" or "city_bank" match,
        // but the result must equal CITYBANK exactly.
        val normalized = sender.uppercase().replace(Regex("[\\s_-]"), "")
        return normalized == "CITYBANK"
    }

    private data class Fields(
        val amount: BigDecimal,
        val accountLast4: String,
        val balance: BigDecimal?
    )

    private fun fields(message: String): Fields? {
        if (isNonTransactionMessage(message)) return null

        val lines = message.trim().lines().map { it.trim() }
        /**
         * Blank lines inside the message shift the fixed indexes and fail the layout; lines after
         * the fifth are ignored.
         */
        if (lines.size < 5) return null
        if (!dateLine.matches(lines[0])) return null

        val heading = headingLine.matchEntire(lines[1]) ?: return null
        val channel = heading.groupValues[1].uppercase()

        val action = actionLine.matchEntire(lines[2]) ?: return null
        val verb = action.groupValues[2].uppercase()

        // Each channel pairs an action with the verb it ends in.
        val ok = when (channel) {
            "E-COMM/POS" -> verb == "PURCHASED"
            "CITYTOUCH", "ATM" -> verb == "WITHDRAWAL"
            else -> false
        }
        if (!ok) return null

        if (!anyBalanceLine.matches(lines[3])) return null

        val account = accountLine.matchEntire(lines[4]) ?: return null
        val accountLast4 = account.groupValues[1]

        /**
         * Commas are grouping only: "1,897.35" gives 1897.35 and lakh style "1,00,000" gives
         * 100000.
         */
        val amount = action.groupValues[1].replace(",", "").toBigDecimalOrNull() ?: return null
        /**
         * A zero amount is rejected as well as a negative one.
         */
        if (amount <= BigDecimal.ZERO) return null

        // Numeric balance preceding "Balance"; null when the balance
        // is not numeric (e.g. masked).
        val balance = numericBalanceLine.matchEntire(lines[3])
            ?.groupValues?.get(1)?.replace(",", "")?.toBigDecimalOrNull()

        return Fields(amount, accountLast4, balance)
    }

    /**
     * Every extractor re-parses the whole message, so all of them accept or reject the same
     * messages together.
     */
    override fun isTransactionMessage(message: String): Boolean = fields(message) != null

    override fun extractAmount(message: String): BigDecimal? = fields(message)?.amount

    override fun extractMerchant(message: String, sender: String): String? = null

    override fun extractReference(message: String): String? = null

    override fun extractAccountLast4(message: String): String? = fields(message)?.accountLast4

    override fun extractBalance(message: String): BigDecimal? = fields(message)?.balance

    override fun extractTransactionType(message: String): TransactionType? {
        // Purchases and both withdrawal channels all count as EXPENSE.
        return if (fields(message) != null) TransactionType.EXPENSE else null
    }

    companion object {
        // Complete-word amount: 1,897.35 · 50,000 · 20,000.00 · 50.00.
        private const val NUMBER =
            """(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,3}(?:,[0-9]{2})+,[0-9]{3}|[0-9]+)(?:\.[0-9]{1,2})?"""

        // Date sits on its own first line, e.g. 14-Dec-2025.
        private val dateLine = Regex("""\d{2}-[A-Za-z]{3}-\d{4}""")

        // Channel heading, e.g. "E-COMM/POS TXN" / "CITYTOUCH TXN" / "ATM TXN".
        private val headingLine = Regex("""(E-COMM/POS|CITYTOUCH|ATM)\s+TXN""", RegexOption.IGNORE_CASE)

        // Action line: "Tk 1,897.35 Purchased" / "Tk 20,000.00 Withdrawal".
        private val actionLine = Regex("""Tk\.?\s+($NUMBER)\s+(Purchased|Withdrawal)""", RegexOption.IGNORE_CASE)
        /**
         * This accepts any balance text, masked included, so a transaction is still recognised
         * when numericBalanceLine later yields no number.
         */
        private val anyBalanceLine = Regex("""Tk\.?\s+\S.*\s+Balance""", RegexOption.IGNORE_CASE)
        private val numericBalanceLine = Regex("""Tk\.?\s+($NUMBER)\s+Balance""", RegexOption.IGNORE_CASE)

        // A/C:****1234 → last4 is the last 4 digits.
        private val accountLine = Regex("""A/C\s*:\s*[0-9]*\*+([0-9]{4})""", RegexOption.IGNORE_CASE)
    }
}
