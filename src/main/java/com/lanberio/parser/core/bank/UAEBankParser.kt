package com.lanberio.parser.core.bank

/** Base of the parsers for banks in the United Arab Emirates, which write amounts in dirhams. */
abstract class UAEBankParser : BankParser() {

    override fun getCurrency() = "AED"
}
