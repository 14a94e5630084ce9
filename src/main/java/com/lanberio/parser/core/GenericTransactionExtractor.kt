package com.lanberio.parser.core

import com.lanberio.parser.core.bank.BankParser
import java.math.BigDecimal
import java.util.Currency

/**
 * The unknown-sender safety net. For any body from a sender no parser owns,
 * it reads a money amount and a credit/debit verb and emits a [Suggestion].
 *
 * [Suggestion] is deliberately **not** a [ParsedTransaction] — it carries a
 * [confidence] score.
 */
object GenericTransactionExtractor {

    private const val BAL = "balance"
    private const val LIMIT = "limit"
    private const val BASE = 50

    /** Confidence from which a suggestion is worth offering. */
    const val SUGGEST_AT = 60

    /** An amount with up to two decimals, not followed by further digits. */
    private const val NUMBER = """(\d[\d,]{0,15}(?:\.\d{1,2})?)(?!\.?\d)"""

    /**
     * One message's extraction. Not necessarily a real transaction — see
     * [confidence].
     */
    data class Suggestion(
        val transaction: ParsedTransaction,
        /**
         * [BASE] plus a share for each further field that was found
         * (account, merchant, balance or limit).
         */
        val confidence: Int,
    )

    /** One monetary figure found in the message. */
    private data class Printed(
        val amount: BigDecimal,
        val currency: String,
        /** A field the sentence names, or null for a bare amount. */
        val figure: String?,
    )

    /** Direction from the first credit/debit verb, or null when there is none. */
    internal fun directionOf(body: String): TransactionType? {
        val verb = DIRECTION.find(body) ?: return null
        /**
         * Same rule as the verb branch in extract: a group-1 match means money leaving.
         */
        return if (verb.groups[1] != null) TransactionType.EXPENSE else TransactionType.INCOME
    }

    /**
     * Mirrors the three early exits of extract.
     */
    internal fun isNeverTransaction(sender: String, body: String): Boolean =
        sender.replace(" ", "").matches(PERSONAL_NUMBER) ||
            Base.isNonTransaction(body) || FAILED.containsMatchIn(body)

    /** True when the text says the payment failed or was undone. */
    internal fun saysItFailed(text: String): Boolean =
        FAILED.containsMatchIn(text) || UNDONE.containsMatchIn(text)

    /** True when the text reads as an account or card rather than a merchant. */
    internal fun namesAnAccount(text: String): Boolean = NOT_MERCHANT.containsMatchIn(text)

    /**
     * Returns null for a personal-number sender, a non-transaction body, a failed payment, a body
     * with no unlabelled amount, or one with no direction verb and no refund wording.
     */
    fun extract(sender: String, body: String, timestamp: Long = 0L): Suggestion? {
        // Prose from a person — the template rules below all presume a bank.
        if (sender.replace(" ", "").matches(PERSONAL_NUMBER)) return null
        if (Base.isNonTransaction(body)) return null

        // A transaction that never happened is not a lead.
        if (FAILED.containsMatchIn(body)) return null
        val money = MONEY.findAll(body).mapNotNull { printed(it, body) }.toList()
        // The transaction amount is the first figure with no balance or limit label, so a body
        // that prints only a balance yields no suggestion.
        val amount = money.firstOrNull { it.figure == null } ?: return null

        // `reversed` / `refunded` / `credited back` means money coming back.
        val type =
            when {
                // Checked before the verb because a reversal often repeats the debit verb, as in
                // "debited ... has been reversed", and the first verb would read as an expense.
                REFUND.containsMatchIn(body) -> TransactionType.INCOME
                else -> {
                    val verb = DIRECTION.find(body) ?: return null
                    if (verb.groups[1] != null) TransactionType.EXPENSE else TransactionType.INCOME
                }
            }

        /**
         * The amount printed after the word that names a field is that field's
         * value — `Avl Bal: INR 35250.53` — provided it is in the same currency
         * as the transaction amount.
         */
        fun figure(name: String): BigDecimal? =
            money.firstOrNull { it.figure == name && it.currency == amount.currency }?.amount

        // A balance printed in another currency from the amount is ignored rather than mixed in.
        val balance = figure(BAL)
        val limit = figure(LIMIT)

        // The masked form catches `XX1234` or `..1234` when the shared extractor finds nothing.
        val account = Base.last4(body) ?: MASKED_LAST4.find(body)?.groupValues?.get(1)
        val beneficiary = merchant(body)

        // Each field that was found adds to the confidence.
        var confidence = BASE
        // Confidence runs from 50 to 100, so reaching SUGGEST_AT (60) needs at least one found
        // field. For example, account plus merchant gives 90.
        if (account != null) confidence += 20
        if (beneficiary != null) confidence += 20
        if (balance != null || limit != null) confidence += 10

        return Suggestion(
            transaction =
                ParsedTransaction(
                    amount = amount.amount,
                    type = type,
                    merchant = beneficiary,
                    reference = null,
                    accountLast4 = account,
                    availableBalance = balance,
                    availableLimit = limit,
                    underlyingCurrency = amount.currency,
                    smsBody = body,
                    sender = sender,
                    timestamp = timestamp,
                    bankName = sender,
                ),
            confidence = confidence,
        )
    }

    private fun printed(
        m: MatchResult,
        body: String,
    ): Printed? {
        // Groups 1, 2 and 5 are the code, symbol and trailing code, and groups 3 and 4 are the
        // leading-form and trailing-form digits. Exactly one of each pair matches.
        val marked = m.groups[1] ?: m.groups[2] ?: m.groups[5] ?: return null
        val digits = m.groups[3] ?: m.groups[4] ?: return null
        val amount =
            try {
                // Commas are grouping only, so `1,23,456.50` becomes 123456.50.
                BigDecimal(digits.value.replace(",", ""))
            } catch (e: NumberFormatException) {
                return null
            }
        // a bank never texts a zero
        if (amount.signum() <= 0) return null
        // A three-letter word that is not a currency, such as `UPI`, drops the whole figure.
        val currency = currencyOf(marked.value) ?: return null

        // The figure belongs to the field whose label comes BEFORE it.
        val near = body.substring(maxOf(0, m.range.first - 30), m.range.first)
        val alias =
            when {
                BALANCE_BEFORE.containsMatchIn(near) -> BAL
                LIMIT_BEFORE.containsMatchIn(near) -> LIMIT
                else -> null
            }
        return Printed(amount, currency, alias)
    }

    /** Maps a currency symbol or code to its ISO 4217 code, or null when unrecognised. */
    private fun currencyOf(tag: String): String? {
        SYMBOLS[tag]?.let { return it }
        // `rs` is not an ISO code, but Indian banks write `Rs.N` for rupees.
        if (tag.equals("rs", ignoreCase = true)) return "INR"
        // `XXX` is the ISO code for no currency and getInstance accepts it, so it is refused here.
        if (tag == "XXX") return null
        return try {
            Currency.getInstance(tag).currencyCode
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** First merchant candidate that is neither an account reference nor invalid. */
    private fun merchant(body: String): String? =
        MERCHANT.findAll(body)
            .map { Base.clean(it.groupValues[1].trim()) }
            .firstOrNull { !NOT_MERCHANT.containsMatchIn(it) && Base.isValidMerchant(it) }

    // ----------------------------------------------------------------------
    // Pieces reused from BankParser.
    // ----------------------------------------------------------------------

    /** Borrows only the stateless cleaning/validation primitives. */
    private object Base : BankParser() {
        /**
         * Returns false so this helper never claims a sender.
         */
        override fun canHandle(sender: String) = false

        override fun getBankName() = ""

        fun isNonTransaction(body: String) = isNonTransactionMessage(body)

        fun last4(body: String) = extractAccountLast4(body)

        fun clean(name: String) = cleanMerchantName(name)

        fun isValidMerchant(name: String) = isValidMerchantName(name)
    }

    // ----------------------------------------------------------------------
    // Vocabulary.
    // ----------------------------------------------------------------------

    private val MONEY =
        Regex(
            """(?:\b([Rr][Ss]|[A-Z]{3})\.?|([₹$€£]))\s*$NUMBER""" +
                // The trailing form: an amount followed by an ISO 4217 code,
                // such as `436.80 EUR`.
                """|(?<![\w.,])$NUMBER\s*([A-Z]{3})\b""",
        )

    /** A balance or limit figure, judged by the label that sits just before it. */
    private val BALANCE_BEFORE = Regex("\\b(?:bal|balance)\\b[^\\d]*$", RegexOption.IGNORE_CASE)
    private val LIMIT_BEFORE = Regex("\\b(?:limit|lmt)\\b[^\\d]*$", RegexOption.IGNORE_CASE)

    private val SYMBOLS =
        mapOf(
            "₹" to "INR",
            "$" to "USD",
            "€" to "EUR",
            "£" to "GBP",
        )

    /**
     * The verb decides direction: group 1 holds a verb of money leaving,
     * group 2 a verb of money arriving.
     */
    private val DIRECTION =
        Regex(
            """\b(?:""" +
                """(debited|spent|purchased?|paid|withdrawn|charged|deducted|sent|used|transferred to)""" +
                """|""" +
                """(credited|received|deposited|refunded|refund|reversed)""" +
                """)\b""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Needs at least two mask characters before the four digits.
     */
    private val MASKED_LAST4 = Regex("""(?:[Xx*•]{2,}|\.{2,})(\d{4})\b""")

    /**
     * The lazy capture stops at the first stop word, comma, semicolon, colon, newline, or full
     * stop followed by space or end of text.
     */
    private val MERCHANT =
        Regex(
            """\b(?:at|to|from|towards)\s+([A-Za-z0-9&'][^,;:\n]*?)""" +
                """(?=\s+(?:on|at|via|using|with|ref|for|dated|avl|avail|available|bal|balance|txn|from|to)\b""" +
                """|\.(?:\s|$)|[,;:\n]|$)""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Rejects names that start with an account word or contain three or more digits.
     */
    private val NOT_MERCHANT = Regex("^(?:your|you|a/c|ac|acct|account|card|the)\\b|\\d{3,}", RegexOption.IGNORE_CASE)

    /** Money that comes back: a reversal or refund of an earlier payment. */
    private val REFUND =
        Regex("""\b(?:has been|have been|was|were|is|got)\s+(?:reversed|refunded)\b|\bcredited back\b|\brefunded to\b""", RegexOption.IGNORE_CASE)

    // A transaction that never happened is not a lead.
    private val FAILED = Regex("""\b(declined|failed|unsuccessful|rejected|could not be processed|was not processed)\b""", RegexOption.IGNORE_CASE)

    /** A payment that was undone: reversed, refunded, cancelled or voided. */
    private val UNDONE = Regex("""\b(reversed|reversal|refund|refunded|cancelled|canceled|voided)\b""", RegexOption.IGNORE_CASE)

    /**
     * Matched after spaces are removed: ten or more digits with an optional plus.
     */
    private val PERSONAL_NUMBER = Regex("\\+?\\d{10,}")
}
