/*
 * Always requires an amount range; merchant and account ranges are optional and default to null.
 */
package com.lanberio.parser.core

data class TeachSelection(
    val amount: IntRange,
    val merchant: IntRange? = null,
    val account: IntRange? = null,
)
