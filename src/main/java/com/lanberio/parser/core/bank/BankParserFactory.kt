package com.lanberio.parser.core.bank

/**
 * The bank parsers an SMS is offered to, in order, before the generic extractor reads it.
 */
object BankParserFactory {

    val parsers: List<BankParser> = listOf(
        CityBankBangladeshParser(),
        DubaiFirstParser(),
        EquityBankKenyaParser(),
        IFICBangladeshParser(),
    )

    /** The first parser that claims [sender], or null when none does. */
    fun getParser(sender: String): BankParser? = parsers.firstOrNull { it.canHandle(sender) }
}
