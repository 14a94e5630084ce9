/*
 * Checks the SMS parsers: BankParserFactory picks a bank's parser by sender, and
 * GenericTransactionExtractor reads messages from senders no parser claims, giving a suggestion
 * with a confidence. Each case checks the amount, the direction and the details drawn from the
 * text: payee, reference, account digits, balance, card limit and currency. An OTP that names an
 * amount must yield nothing.
 */
package com.lanberio.parser.core

import com.lanberio.parser.core.bank.BankParserFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigDecimal

class SmsParsingTest {

    /** As the SMS processor does: the first parser that claims the sender parses the body. */
    private fun parse(sender: String, body: String): ParsedTransaction {
        // The fixed timestamp passes straight into the result, so a full equality check can
        // include it; a sender no parser claims fails assertNotNull.
        val tx = BankParserFactory.getParser(sender)?.parse(body, sender, 1_700_000_000_000L)
        assertNotNull(tx)
        return tx!!
    }

    @Test
    fun equityTransferOutIsAnExpenseToThePayee() {
        val body = "Kshs1,500.00 has been credited to 254712345678 JOHN MARKS. Ref. 4F5G6H7J8K"
        val tx = parse("EQUITY-BANK", body)
        // Money credited to someone else's number is an outgoing transfer: an expense, with the
        // phone number dropped from the payee, Kshs read as KES, and no account digits.
        assertEquals(ParsedTransaction(
            amount = BigDecimal("1500.00"), type = TransactionType.EXPENSE, merchant = "JOHN MARKS",
            reference = "4F5G6H7J8K", accountLast4 = null, smsBody = body, sender = "EQUITY-BANK",
            timestamp = 1_700_000_000_000L, bankName = "Equity Bank", currency = "KES",
        ), tx)
    }

    @Test
    fun equityMoneyReceivedIsIncomeWithTheBalance() {
        val tx = parse(
            "EQUITYBANK",
            "VIRTUALPAY_NOT:Dear Customer,You have received Kshs8.00 from JANE SAMPLE 254700000000 " +
                "and Ref. 1A2B3C4XXXX has been credited to your Equity account bal 13.00",
        )
        assertEquals(TransactionType.INCOME, tx.type)
        assertEquals(BigDecimal("8.00"), tx.amount)
        assertEquals("JANE SAMPLE", tx.merchant)
        assertEquals("1A2B3C4XXXX", tx.reference)
        // The closing bal figure becomes the balance.
        assertEquals(BigDecimal("13.00"), tx.balance)
    }

    @Test
    fun equityReceiptWithoutYouHaveIsIncomeToTheNamedAccount() {
        val tx = parse(
            "EQUITY",
            "VIRTUALPAY_NOT:Dear Customer, received Kshs100.00 from JOHN DOE 07****1234 " +
                "to your Equity account *1234. Ref. XXXXXXXX",
        )
        assertEquals(TransactionType.INCOME, tx.type)
        assertEquals("JOHN DOE", tx.merchant)
        // The digits after the asterisk in *1234 become the account's last four.
        assertEquals("1234", tx.accountLast4)
    }

    @Test
    fun dubaiFirstCardSpendKeepsAvailableBalanceAsTheLimit() {
        val tx = parse(
            "DUBAI-FIRST",
            "Dear Customer, Your credit Card ending with: 1234 has been debited with Amount: AED 0.01 " +
                "on 14/07/2026 23:59. At: AMAZON. Available Balance: AED 15,000.00.",
        )
        assertEquals(TransactionType.CREDIT, tx.type)
        assertEquals("AMAZON", tx.merchant)
        // A card debit is a CREDIT type, and its available balance is taken as the card limit,
        // leaving balance null.
        assertEquals(BigDecimal("15000.00"), tx.creditLimit)
        assertNull(tx.balance)
        assertEquals("AED", tx.currency)
    }

    @Test
    fun unknownBankDebitIsReadByTheGenericExtractor() {
        val sender = "AX-HDFCBK"
        // This sender has no bank parser, so only the generic extractor can read it.
        assertNull(BankParserFactory.getParser(sender))
        val body = "Rs.2,500.00 debited from A/c XX1234 to AMAZON on 12-03-24. Avl Bal: Rs.10,000.00"
        val suggestion = GenericTransactionExtractor.extract(sender, body, 5L)
        assertNotNull(suggestion)
        val tx = suggestion!!.transaction
        assertEquals(BigDecimal("2500.00"), tx.amount)
        assertEquals(TransactionType.EXPENSE, tx.type)
        assertEquals("AMAZON", tx.merchant)
        assertEquals("1234", tx.accountLast4)
        assertEquals(BigDecimal("10000.00"), tx.balance)
        // Rs. gives INR, and this message scores 100 confidence.
        assertEquals("INR", tx.currency)
        assertEquals(100, suggestion.confidence)
    }

    @Test
    fun otpNamingAnAmountIsNoTransaction() {
        val body = "Rs.500 will be debited from your card. OTP is 482913, do not share it with anyone."
        assertNull(GenericTransactionExtractor.extract("VM-ICICIB", body))
    }
}
