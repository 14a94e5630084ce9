/*
 * Draws a category as a filled circle holding either an emoji or a Material icon. CategoryBadge
 * asks CategoryVisuals for the background colour and uses isEmoji to decide whether the stored
 * icon string is text to draw or a name to look up. For a name, icon resolves it in three steps:
 * an exact key in the icons map, then the first keyword found in the category name, then the
 * generic Category icon. CategoryVisuals holds only fixed lookup tables and no mutable state, so
 * any number of badges can share it.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.LocalGroceryStore
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.platform.parseColor

/**
 * Everything inside scales with size: emoji text is half the diameter and icons are 0.48 of it.
 * For example, the default 44.dp gives 22dp-equivalent text or a 21.12dp icon.
 */
@Composable
fun CategoryBadge(
    iconName: String?,
    categoryName: String,
    colorHex: String?,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp
) {
    // A null colorHex, or one whose parse throws, yields null here, so the badge uses the theme's
    // primaryContainer instead.
    val bg = CategoryVisuals.color(colorHex)
        ?: MaterialTheme.colorScheme.primaryContainer
    Box(
        modifier = modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // isEmoji is true only for a non-blank iconName, so orEmpty below never substitutes
        // anything; it is there only because the null check happens inside another function.
        if (CategoryVisuals.isEmoji(iconName)) {
            // Dp.toSp divides out the user's font scale, so the glyph keeps its proportion to the
            // circle. softWrap and maxLines stop a multi-code-point emoji from breaking onto a
            // second line.
            Text(
                text = iconName.orEmpty(),
                fontSize = with(LocalDensity.current) {
                    (size * 0.5f).toSp()
                },
                softWrap = false,
                maxLines = 1
            )
        } else {
            // The icon is decorative, with no content description. Its tint is a fixed translucent
            // black whatever the background colour is.
            Icon(
                imageVector = CategoryVisuals.icon(iconName, categoryName),
                contentDescription = null,
                modifier = Modifier.size(size * 0.48f),
                tint = Color.Black.copy(alpha = 0.62f)
            )
        }
    }
}

/** How categories are drawn: colour from the stored hex, an emoji or a named icon. */
object CategoryVisuals {
    /** The named icons a category can use, by their stored snake_case name. */
    val icons: Map<String, ImageVector> = linkedMapOf(
        "restaurant" to Icons.Rounded.Restaurant,
        "local_grocery_store" to Icons.Rounded.LocalGroceryStore,
        "shopping_bag" to Icons.Rounded.ShoppingBag,
        "directions_car" to Icons.Rounded.DirectionsCar,
        "local_gas_station" to Icons.Rounded.LocalGasStation,
        "flight" to Icons.Rounded.Flight,
        "home" to Icons.Rounded.Home,
        "receipt" to Icons.Rounded.Receipt,
        "smartphone" to Icons.Rounded.Smartphone,
        "movie" to Icons.Rounded.Movie,
        "local_hospital" to Icons.Rounded.LocalHospital,
        "fitness_center" to Icons.Rounded.FitnessCenter,
        "school" to Icons.Rounded.School,
        "pets" to Icons.Rounded.Pets,
        "favorite" to Icons.Rounded.Favorite,
        "redeem" to Icons.Rounded.Redeem,
        "work" to Icons.Rounded.Work,
        "trending_up" to Icons.AutoMirrored.Rounded.TrendingUp,
        "payments" to Icons.Rounded.Payments,
        "swap_horiz" to Icons.Rounded.SwapHoriz,
        "account_balance" to Icons.Rounded.AccountBalance,
        "account_balance_wallet" to Icons.Rounded.AccountBalanceWallet,
        "credit_card" to Icons.Rounded.CreditCard,
        "category" to Icons.Rounded.Category,
    )

    // Words in a category name that pick an icon when the stored name is unknown.
    private val byName: List<Pair<String, String>> = listOf(
        "food" to "restaurant", "dining" to "restaurant", "grocer" to "local_grocery_store",
        "shop" to "shopping_bag", "transport" to "directions_car", "fuel" to "local_gas_station",
        "travel" to "flight", "rent" to "home", "bill" to "receipt", "utilit" to "receipt",
        "recharge" to "smartphone", "entertain" to "movie", "health" to "local_hospital",
        "medic" to "local_hospital", "fitness" to "fitness_center", "educat" to "school",
        "pet" to "pets", "gift" to "redeem", "salary" to "work", "invest" to "trending_up",
        "refund" to "payments", "transfer" to "swap_horiz",
    )

    /** The colour for a `#RRGGBB`/`#AARRGGBB` (or named) string; null when it is missing or unreadable. */
    fun color(hex: String?): Color? = hex?.let { runCatching { parseColor(it.trim()) }.getOrNull() }

    /** True when the stored icon is an emoji (or other symbol) rather than an icon name. */
    fun isEmoji(name: String?): Boolean {
        // A missing or blank icon counts as a name, not an emoji, so the badge falls through to
        // icon() and its keyword and generic fallbacks.
        if (name.isNullOrBlank()) return false
        // codePointAt reads a whole code point, so an emoji stored as a surrogate pair is tested
        // as one character rather than as a lone surrogate.
        val first = name.codePointAt(0)
        // Stored names are snake_case and start with a letter, digit or underscore. Anything else,
        // such as "🍕" or "★", is treated as a glyph to draw.
        return !Character.isLetterOrDigit(first) && first != '_'.code
    }

    /** The icon for [iconName], else one picked from words in [categoryName], else a generic one. */
    fun icon(iconName: String?, categoryName: String = ""): ImageVector {
        // The lookup is exact and case-sensitive, and a hit returns at once. An unknown or null
        // name continues to the keyword search.
        iconName?.let { icons[it] }?.let { return it }
        // Lowercasing makes keywords match regardless of case, so "Monthly Rent" becomes "monthly
        // rent" and matches "rent", giving home.
        val lower = categoryName.lowercase()
        // This is a substring test in list order, and the first hit wins. For "Pet Food", "food"
        // comes before "pet" in byName, so the result is restaurant, not pets.
        val match = byName.firstOrNull { (word, _) -> word in lower }?.second
        // When no keyword matched, match is null and the lookup misses, so the generic Category
        // icon is returned.
        return icons[match] ?: Icons.Rounded.Category
    }
}
