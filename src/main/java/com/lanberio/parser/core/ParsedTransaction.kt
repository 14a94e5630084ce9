package com.lanberio.parser.core

import java.math.BigDecimal

/**
 * One transaction read from a bank SMS.
 *
 * [balance] is the account balance after the transaction and [creditLimit] the card's
 * available limit; [balanceCurrency] is set only when the balance is printed in a currency
 * other than [currency].
 */
data class ParsedTransaction(
    val amount: BigDecimal,
    val type: TransactionType,
    val merchant: String?,
    val reference: String? = null,
    val accountLast4: String?,
    val balance: BigDecimal? = null,
    val creditLimit: BigDecimal? = null,
    val smsBody: String,
    val sender: String,
    val timestamp: Long,
    val bankName: String,
    val isFromCard: Boolean = false,
    val currency: String,
    val balanceCurrency: String? = null,
) {
    /** The same fields under the names the generic extractor gives them. */
    constructor(
        amount: BigDecimal,
        type: TransactionType,
        merchant: String?,
        reference: String?,
        accountLast4: String?,
        availableBalance: BigDecimal?,
        availableLimit: BigDecimal?,
        underlyingCurrency: String,
        smsBody: String,
        sender: String,
        timestamp: Long,
        bankName: String,
    ) : this(
        amount = amount,
        type = type,
        merchant = merchant,
        reference = reference,
        accountLast4 = accountLast4,
        balance = availableBalance,
        creditLimit = availableLimit,
        smsBody = smsBody,
        sender = sender,
        timestamp = timestamp,
        bankName = bankName,
        currency = underlyingCurrency,
    )
}
