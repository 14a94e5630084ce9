/*
 * Turns a balance into input text without exponents or trailing zeros: 100.0 becomes "100".
 */
package codes.tashif.paisa.ui.accounts

import java.math.BigDecimal

fun manualBalanceInputText(value: Double) = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
