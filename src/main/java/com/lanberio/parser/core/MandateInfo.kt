package com.lanberio.parser.core

import java.math.BigDecimal

/**
 * A recurring-payment mandate: the standing authorisation to debit an account,
 * rather than the debit itself.
 */
interface MandateInfo {
    val umn: String
    val merchant: String
    val amount: BigDecimal
    /**
     * Kept as text in dateFormat's pattern.
     */
    val nextDeductionDate: String
    /**
     * Defaults to null when the mandate text names no account.
     */
    val accountLast4: String? get() = null

    /** The format in which [nextDeductionDate] is written. */
    val dateFormat: String get() = "dd/MM/yy"
}
