package codes.tashif.paisa.ui.format

import codes.tashif.paisa.platform.formatGrouped

/**
 * `currency` + `amount` to two decimals with grouped thousands:
 * "₹1,234.50", "$0.00".
 */
fun formatMoneyAmount(currency: String, amount: Double): String =
    currency + formatGrouped(amount, decimals = 2)

/**
 * Masks the amount when [hidden] is set.
 */
fun formatMoney(currency: String, amount: Double, hidden: Boolean = false): String =
    if (hidden) "••••••" else formatMoneyAmount(currency, amount)
