/*
 * A settings screen for how the app looks. It reads the settings flow from SettingsViewModel and
 * turns each chip or switch into a copy of the whole Settings with one field changed, which goes
 * to updateSettings. The navigation tab list goes through setNavTabs instead. Until settings have
 * loaded, only the header is drawn. ChoiceChips, a generic FlowRow of FilterChips driven by label,
 * icon, selected and pick lambdas, is shared with the setup wizard's look step.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.SheetToggleCard
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * Theme mode, palette, the expressive/AMOLED/high-contrast switches and the navigation bar. Each
 * change is saved at once; PaisaApp re-themes from the stored settings.
 */
@Composable
fun AppearanceScreen(onClose: () -> Unit, viewModel: SettingsViewModel = koinViewModel()) {
    // This is null until the repository emits its first value.
    val settings by viewModel.settings.collectAsState()
    PlatformBackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "Appearance", onBack = onClose)
        // While settings are null, the header is shown and the body is skipped.
        val s = settings ?: return@Column
        // Each handler below copies s, the snapshot read in this composition, and saves the whole
        // object.
        val save = viewModel::updateSettings
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            SettingsSectionLabel("Theme")
            // The stored themeMode is a mode id string, compared against each ThemeModes entry's
            // id.
            ChoiceChips(ThemeModes, { it.label }, { it.icon }, { it.id == s.themeMode }) { save(s.copy(themeMode = it.id)) }
            SettingsSectionLabel("Colours")
            // The stored palette id is resolved through fromId before comparing, so what fromId
            // returns for an unknown or missing id decides which chip is selected.
            val palette = PaisaPalette.fromId(s.colorPalette)
            ChoiceChips(PaisaPalette.entries, { it.label }, { null }, { it == palette }) { save(s.copy(colorPalette = it.id)) }
            Spacer(Modifier.height(MaterialTheme.spacing.large))
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
                // Each card flips one Boolean field of Settings and saves the full copy.
                AppearanceToggleCard(Icons.Rounded.AutoAwesome, "Expressive UI", "Springy motion and bolder shapes", s.expressiveUi) {
                    save(s.copy(expressiveUi = it))
                }
                AppearanceToggleCard(Icons.Rounded.DarkMode, "AMOLED black", "Pure black backgrounds in dark mode", s.amoledDark) {
                    save(s.copy(amoledDark = it))
                }
                AppearanceToggleCard(Icons.Rounded.Contrast, "High contrast", "Stronger colours and text", s.highContrast) {
                    save(s.copy(highContrast = it))
                }
            }
            Spacer(Modifier.height(MaterialTheme.spacing.large))
            // The nav bar section gets each current value with a setter for that field. Tabs go
            // through setNavTabs rather than a copy of s.
            NavBarSettings(
                floatingNavBar = s.floatingNavBar,
                navBarLabels = s.navBarLabels,
                navTabs = s.navTabs,
                floatingNavLabels = s.floatingNavLabels,
                floatingNavFrosted = s.floatingNavFrosted,
                onFloatingNavLabelsChange = { save(s.copy(floatingNavLabels = it)) },
                onFloatingNavFrostedChange = { save(s.copy(floatingNavFrosted = it)) },
                onFloatingNavBarChange = { save(s.copy(floatingNavBar = it)) },
                onNavBarLabelsChange = { save(s.copy(navBarLabels = it)) },
                onNavTabsChange = viewModel::setNavTabs,
            )
        }
    }
}

/** A switch card of the Appearance screen; the whole card toggles. */
@Composable
fun AppearanceToggleCard(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onToggle: (Boolean) -> Unit) =
    SheetToggleCard(title = title, subtitle = subtitle, icon = icon, checked = checked, onCheckedChange = onToggle)

/**
 * Selection is decided per item by the selected lambda, so the chip row itself allows any number
 * of selected chips. Both callers pass an equality test, which selects at most one.
 */
@Composable
internal fun <T> ChoiceChips(
    items: List<T>,
    label: (T) -> String,
    icon: (T) -> ImageVector?,
    selected: (T) -> Boolean,
    onPick: (T) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
        // A leading icon is built only when icon(item) is non-null. Null gives the chip no leading
        // slot.
        items.forEach { item ->
            FilterChip(
                selected = selected(item),
                onClick = { onPick(item) },
                label = { Text(label(item)) },
                leadingIcon = icon(item)?.let { { Icon(it, contentDescription = null) } },
            )
        }
    }
}
