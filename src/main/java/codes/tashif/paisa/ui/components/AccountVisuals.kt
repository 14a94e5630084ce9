/*
 * Picks an account's icon from its type string and its color from a hex string, handing anything
 * it does not match itself to CategoryVisuals.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Wallet
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

object AccountVisuals {
    // Known account types get a fixed icon; anything else falls back to the category icon name.
    fun icon(type: String?, iconName: String? = null): ImageVector = when (type) {
        "Bank Account" -> Icons.Rounded.AccountBalance
        "Credit Card" -> Icons.Rounded.CreditCard
        "Debit Card" -> Icons.Rounded.CreditCard
        "Wallet" -> Icons.Rounded.Wallet
        "UPI" -> Icons.Rounded.PhoneAndroid
        "Cash" -> Icons.Rounded.Payments
        else -> CategoryVisuals.icon(iconName)
    }

    /**
     * Hex parsing is fully delegated, so accounts and categories turn the same string into the
     * same color.
     */
    fun color(hex: String?): Color? = CategoryVisuals.color(hex)
}
