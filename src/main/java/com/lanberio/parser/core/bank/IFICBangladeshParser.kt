/*
 * Turns IFIC Bank Bangladesh SMS alerts into BDT ParsedTransaction values. parse checks the sender
 * with canHandle and drops messages that isNonTransactionMessage flags. It then needs a date on
 * the first non-blank line and an amount with an action phrase on the second. Later lines give the
 * four account digits, which are required, and an optional balance. The action phrase sets the
 * type and merchant, and each amount must pass money's strict format check.
 */
package com.lanberio.parser.core.bank

import com.lanberio.parser.core.ParsedTransaction
import com.lanberio.parser.core.TransactionType
import java.math.BigDecimal
import java.util.Locale

class IFICBangladeshParser : BankParser() {

    override fun getBankName() = "IFIC Bank (Bangladesh)"

    override fun getCurrency() = "BDT"

    override fun canHandle(sender: String): Boolean {
        // Uppercasing and removing spaces, underscores and hyphens makes "ific bank" or
        // "IFIC-Bank" become "IFICBANK".
        val normalizedSender = sender.uppercase().replace(Regex("[\\s_-]"), "")
        return normalizedSender == "IFICBANK"
    }

    override fun parse(smsBody: String, sender: String, timestamp: Long): ParsedTransaction? {
        if (!canHandle(sender) || isNonTransactionMessage(smsBody)) return null

        // Expected layout: date line, action line, then account and balance lines
        val lines = smsBody.trim().lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size < 3 || !DATE.matches(lines[0])) return null

        val actionMatch = ACTION.matchEntire(lines[1]) ?: return null
        val amount = money(actionMatch.groupValues[1]) ?: return null
        if (amount <= BigDecimal.ZERO) return null

        // The first matching line wins, and with no account line the whole message yields null.
        val accountLastFour = lines.drop(2).firstNotNullOfOrNull {
            ACCOUNT.matchEntire(it)?.groupValues?.get(1)
        } ?: return null

        // This accepts both "BDT X Balance" and "Balance: BDT X". A value that money rejects makes
        // that line yield null, so the search moves on, and the balance may stay null.
        val balanceAfter = lines.drop(2).firstNotNullOfOrNull {
            (BALANCE_AFTER.matchEntire(it) ?: BALANCE_BEFORE.matchEntire(it))?.groupValues?.get(1)
                ?.let(::money)
        }

        // Collapsing whitespace lets an action such as "Cash  Deposit for" still match the
        // prefixes below.
        val description = actionMatch.groupValues[2].lowercase().replace(Regex("\\s+"), " ")
        val (type, merchant) = when {
            description.startsWith("automatic loan repayment") ->
                TransactionType.EXPENSE to "Loan Principal Repayment"
            description.startsWith("cash deposit") -> TransactionType.INCOME to "Cash Deposit"
            description.startsWith("tax on interest") -> TransactionType.EXPENSE to "Tax on Interest"
            description.startsWith("interest for") -> TransactionType.INCOME to "Interest"
            description.startsWith("debit") -> TransactionType.EXPENSE to "Bank Debit (System Use)"
            else -> return null
        }

        return ParsedTransaction(
            amount = amount,
            type = type,
            merchant = merchant,
            accountLast4 = accountLastFour,
            balance = balanceAfter,
            smsBody = smsBody,
            sender = sender,
            timestamp = timestamp,
            bankName = getBankName(),
            currency = getCurrency()
        )
    }

    private fun money(raw: String): BigDecimal? {
        // "1,23,456.50" matches the lakh-style grouping branch and gives 123456.50, while "1,2345"
        // fails every branch and gives null.
        return raw.takeIf { VALID_MONEY.matches(it) }?.replace(",", "")?.toBigDecimalOrNull()
    }

    companion object {
        private val DATE = Regex(
            "(?:[0-9]{2}/[0-9]{2}/[0-9]{4}\\s+at\\s+[0-9]{1,2}:[0-9]{2}|" +
                "[0-9]{2}-[0-9]{2}-[0-9]{4}\\s+[0-9]{1,2}:[0-9]{2}:[0-9]{2}\\s*[AP]M)",
            RegexOption.IGNORE_CASE
        )
        private val VALID_MONEY = Regex(
            "(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,3}(?:,[0-9]{2})+,[0-9]{3}|[0-9]+)(?:\\.[0-9]{1,2})?"
        )
        /**
         * The amount group is loose, so money does the strict check. Because matchEntire is used,
         * any text after the phrase makes parse return null.
         */
        private val ACTION = Regex(
            "BDT\\s+([0-9][0-9,.]*)\\s+" +
                "(Automatic\\s+Loan\\s+Repayment-Principal|Cash\\s+Deposit\\s+for|" +
                "Tax\\s+on\\s+Interest\\s+for|Interest\\s+for|Debit\\s*\\(SYSTEM\\s+USE\\))",
            RegexOption.IGNORE_CASE
        )
        /**
         * In "A/C 1234***5678" the masked run backtracks to the last star, so 5678 is captured.
         */
        private val ACCOUNT = Regex(
            "(?:Joint\\s+)?A/C\\s+[0-9xX*]*\\*([0-9]{4})",
            RegexOption.IGNORE_CASE
        )
        private val BALANCE_AFTER = Regex("BDT\\s+([^\\s]+)\\s+Balance", RegexOption.IGNORE_CASE)
        private val BALANCE_BEFORE = Regex("Balance:\\s*BDT\\s+([^\\s]+)", RegexOption.IGNORE_CASE)
    }
}
