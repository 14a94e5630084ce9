/*
 * Lists a fixed set of currency symbols with their names and lets the user pick one.
 * CurrencyScreen wraps the shared CurrencyList in a header and a scroll, and sends picks to
 * setCurrency. The setup wizard uses CurrencyList directly. The stored value is the symbol string
 * itself, so it must match an entry exactly to be ticked.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/** The symbols Settings.currency can hold, with their names. Amounts print the symbol as is. */
internal val CurrencyChoices = listOf(
    "₹" to "Indian rupee",
    "$" to "US dollar",
    "€" to "Euro",
    "£" to "British pound",
    "¥" to "Japanese yen / Chinese yuan",
    "₩" to "South Korean won",
    "₽" to "Russian ruble",
    "₺" to "Turkish lira",
    "₦" to "Nigerian naira",
    "৳" to "Bangladeshi taka",
    "Rs" to "Rupee (Pakistan, Sri Lanka, Nepal)",
    "AED" to "UAE dirham",
)

/** Picks the currency symbol every amount is shown with. */
@Composable
fun CurrencyScreen(onClose: () -> Unit, viewModel: SettingsViewModel = koinViewModel()) {
    // Settings are null before loading, so no row is ticked until they arrive.
    val settings by viewModel.settings.collectAsState()
    PlatformBackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "Currency", onBack = onClose)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(MaterialTheme.spacing.medium),
        ) {
            CurrencyList(current = settings?.currency, onPick = viewModel::setCurrency)
        }
    }
}

/** The currency rows, the [current] one ticked. Shared with the setup wizard. */
@Composable
internal fun CurrencyList(current: String?, onPick: (String) -> Unit) {
    // With 12 choices, groupPositionOf runs from (0, 12) to (11, 12). Adding an entry updates the
    // count on its own.
    SettingsGroup {
        // A row is ticked only when its symbol equals current exactly. A stored symbol that is not
        // in the list ticks no row. "¥" is one row covering two currencies.
        CurrencyChoices.forEachIndexed { i, (symbol, name) ->
            SettingsItem(
                title = name,
                position = groupPositionOf(i, CurrencyChoices.size),
                onClick = { onPick(symbol) },
                avatar = { Text(symbol, style = MaterialTheme.typography.titleMedium) },
                trailing = if (symbol == current) ({ Icon(Icons.Rounded.Check, contentDescription = "Selected") }) else null,
            )
        }
    }
}
