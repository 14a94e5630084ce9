/*
 * Holds optional amount, merchant and account ranges plus a type and currency, all null by
 * default.
 */
package com.lanberio.parser.core

data class TeachGuess(
    val amount: IntRange? = null,
    val merchant: IntRange? = null,
    val account: IntRange? = null,
    val type: TransactionType? = null,
    val currency: String? = null,
)
