/*
 * Composables for the sections of a settings-style "More" screen. Each one draws an optional
 * section label and a SettingsGroup of SettingsItem rows. Subtitles are built from the state the
 * caller passes in, and every tap goes straight to a callback. The functions hold no state of
 * their own. Each row's position comes from groupPositionOf(index, total), and the totals are
 * hard-coded per group, so adding or removing a row means updating the total on every row in that
 * group.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Rule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.sms.SmsScanProgress
import codes.tashif.paisa.ui.ai.AiSummary
import codes.tashif.paisa.ui.app.icon
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.theme.PaisaPalette

/**
 * Lists each tab from hiddenTabs as a row that opens that tab. The rows appear in the list's order
 * and use the tertiary container colours.
 */
@Composable
internal fun MoreScreensSection(hiddenTabs: List<AppTab>, onOpenTab: (AppTab) -> Unit) {
    SettingsSectionLabel("Screens")
    SettingsGroup {
        // The index and the list size give each row its place in the group, so the first and last
        // rows get the group's end styling whatever the list length is.
        hiddenTabs.forEachIndexed { i, tab ->
            SettingsItem(
                icon = tab.icon, title = tab.label,
                subtitle = when (tab) {
                    // Tabs that no branch below names get a null subtitle, so their row shows only
                    // the title.
                    AppTab.ANALYTICS -> "Spending by category and month"
                    AppTab.BUDGETS -> "Monthly limits per category"
    
                    AppTab.ACCOUNTS -> "Banks, cards, cash and wallets"
                    AppTab.DEBTS -> "Who owes you, and whom you owe"
                    else -> null
                },
                position = groupPositionOf(i, hiddenTabs.size),
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = { onOpenTab(tab) },
            )
        }
    }
}

@Composable
internal fun MoreImportSection(scan: SmsScanProgress, unrecognizedCount: Int, ai: AiSummary, onOpenSmsSetup: () -> Unit, onOpenStatementImport: () -> Unit) {
    SettingsSectionLabel("Import")
    SettingsGroup {
        // The subtitle checks the cases in a fixed order. A running scan wins over the
        // unrecognized count: with 40 of 200 processed and 3 unrecognized, the row reads
        // "Scanning… 40/200". A count of zero falls through to the default text.
        SettingsItem("SMS import",
            if (scan.isRunning) "Scanning… ${scan.processed}/${scan.total}"
            else if (unrecognizedCount > 0) "$unrecognizedCount unrecognized · tap to manage"
            else "Import bank transactions from SMS", Icons.Rounded.Sms, position = groupPositionOf(0, 2),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer, onClick = onOpenSmsSetup)
        // When the AI is ready, the subtitle names its provider. Otherwise it prompts for a key.
        SettingsItem("Import statement",
            if (ai.ready) "PDF/CSV via ${ai.providerName}" else "Upload bank statement with your AI key", Icons.Rounded.UploadFile,
            position = groupPositionOf(1, 2), containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer, onClick = onOpenStatementImport)
    }
}

@Composable
internal fun MoreDataSection(isExporting: Boolean, transactionCount: Int, onOpenBackup: () -> Unit, onExport: () -> Unit) {
    SettingsSectionLabel("Data")
    SettingsGroup {
        SettingsItem("Backup", "Google Drive, Nextcloud, or a file", Icons.Rounded.CloudUpload,
            position = groupPositionOf(0, 2), containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer, onClick = onOpenBackup)
        // Exporting wins over the count. Otherwise the count picks the text: 0 gives the empty
        // message, 1 gives "1 transaction · CSV or PDF", and 5 gives "5 transactions · CSV or
        // PDF".
        SettingsItem("Export data",
            if (isExporting) "Exporting…" else if (transactionCount == 0) "No transactions to export yet" else "$transactionCount transaction${if (transactionCount == 1) "" else "s"} · CSV or PDF", Icons.Rounded.Share,
            position = groupPositionOf(1, 2), containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer, onClick = onExport)
    }
}

@Composable
internal fun MoreIntelligenceSection(ai: AiSummary, merchantRuleCount: Int, onOpenAiSettings: () -> Unit, onOpenMerchantMappings: () -> Unit) {
    SettingsSectionLabel("Intelligence")
    SettingsGroup {
        // A ready AI shows its model and provider. Otherwise the row describes what the settings
        // screen covers.
        SettingsItem("AI",
            if (ai.ready) "${ai.modelName} · ${ai.providerName}" else "Providers, models and fallbacks", Icons.Rounded.AutoAwesome,
            position = groupPositionOf(0, 2), containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer, onClick = onOpenAiSettings)
        // With zero rules, the row shows a description instead of "0 saved rules". A count of 1
        // drops the plural "s".
        SettingsItem("Merchant rules",
            if (merchantRuleCount == 0) "Learned merchant → category mappings"
            else "$merchantRuleCount saved rule${if (merchantRuleCount == 1) "" else "s"}", Icons.Rounded.Rule,
            position = groupPositionOf(1, 2), containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer, onClick = onOpenMerchantMappings)
    }
}

@Composable
internal fun MorePreferencesSection(categoryCount: Int, settings: Settings?, onOpenCategories: () -> Unit, onOpenCurrency: () -> Unit, onOpenAppearance: () -> Unit) {
    SettingsSectionLabel("Preferences")
    SettingsGroup {
        SettingsItem("Categories", "$categoryCount categories", Icons.Rounded.Category, position = groupPositionOf(0, 3),
            containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer, onClick = onOpenCategories)
        // Settings may be null, and in that case the currency row falls back to "₹".
        SettingsItem("Currency", settings?.currency ?: "₹", Icons.Rounded.Payments, position = groupPositionOf(1, 3),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer, onClick = onOpenCurrency)
        // A null themeMode becomes "System". Only the first character is uppercased, so "dark"
        // shows as "Dark". The palette id, which may be null, goes straight to
        // PaisaPalette.fromId, and the row shows the label of the palette it returns.
        SettingsItem("Appearance",
            "${(settings?.themeMode ?: "System").replaceFirstChar { it.uppercase() }} · ${PaisaPalette.fromId(settings?.colorPalette).label}", Icons.Rounded.Palette, position = groupPositionOf(2, 3),
            containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, onClick = onOpenAppearance)
    }
}

/**
 * This group has no section label and holds a single row, so its position is index 0 of 1. It uses
 * the surface colours instead of a container pair.
 */
@Composable
internal fun MoreAboutSection(onOpenAbout: () -> Unit) {
    SettingsGroup {
        SettingsItem("About", "Version, where your data goes, and links", Icons.Rounded.Info,
            position = groupPositionOf(0, 1), containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant, onClick = onOpenAbout)
    }
}
