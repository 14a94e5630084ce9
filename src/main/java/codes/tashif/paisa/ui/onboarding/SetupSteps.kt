/*
 * Composable bodies for each step of the setup wizard. Each step draws a StepHeading and then its
 * own controls, and hands every choice back through callbacks instead of saving it. The currency
 * and look steps reuse CurrencyList and ChoiceChips from settings, so the wizard offers the same
 * choices as the More screens. The SMS step reads an SmsPermissions value, which
 * rememberSetupSmsPermissions builds with empty callbacks. It keeps offering its request button
 * until both read and receive are held. DoneStep hands onFinish the destination string of the
 * tapped shortcut.
 */
package codes.tashif.paisa.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.MarkChatRead
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.rowTone
import codes.tashif.paisa.ui.settings.ChoiceChips
import codes.tashif.paisa.ui.settings.CurrencyList
import codes.tashif.paisa.ui.settings.ThemeModes
import codes.tashif.paisa.ui.sms.SmsPermissions
import codes.tashif.paisa.ui.sms.rememberSmsPermissions
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.spacing

@Composable
internal fun WelcomeStep() {
    // Only this step adds space above its icon, since nothing follows its heading.
    Spacer(Modifier.height(MaterialTheme.spacing.extraLarge))
    StepIcon(Icons.Rounded.Savings, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer, size = 72.dp)
    StepHeading(
        "Welcome to Paisa",
        "Track what you spend and earn. Your records stay on this device unless you choose a backup.",
    )
}

@Composable
internal fun CurrencyStep(current: String?, onPick: (String) -> Unit) {
    // current is null until a currency is chosen. CurrencyList ticks a row only when its symbol
    // equals current, so on a null no row is ticked.
    StepHeading("Your currency", "Every amount is shown with this symbol. You can change it later in More.")
    CurrencyList(current = current, onPick = onPick)
}

@Composable
internal fun LookStep(modeRaw: String, palette: String?, onModeChange: (String) -> Unit, onPaletteChange: (String) -> Unit) {
    StepHeading("Make it yours", "Pick a theme and colours. More options wait in More → Appearance.")
    SettingsSectionLabel("Theme")
    // Modes are matched by their id string against modeRaw, and a pick passes only the id upward,
    // never the mode object.
    ChoiceChips(ThemeModes, { it.label }, { it.icon }, { it.id == modeRaw }) { onModeChange(it.id) }
    SettingsSectionLabel("Colours")
    // The stored palette id, which may be null, is resolved through fromId before comparing.
    // Whatever fromId returns for null or an unknown id decides which chip looks selected.
    val chosen = PaisaPalette.fromId(palette)
    // Palette chips pass null icons, so they show only their labels.
    ChoiceChips(PaisaPalette.entries, { it.label }, { null }, { it == chosen }) { onPaletteChange(it.id) }
}

@Composable
internal fun SmsStep(permissions: SmsPermissions) {
    StepHeading(
        "Import from bank SMS",
        "Paisa can read bank messages on this phone and turn them into transactions. They never leave it.",
    )
    // The two rows are positions 0 and 1 of 2 for groupPositionOf. If a row is added, both counts
    // must change together so the group's shapes still line up.
    SettingsGroup {
        // Once the permission is held, the subtitle changes to "Allowed" and a check icon appears.
        // Before that, the row explains what the permission is for.
        SettingsItem(
            "Read SMS", if (permissions.hasReadSms) "Allowed" else "Finds bank messages already in your inbox", Icons.Rounded.Sms,
            position = groupPositionOf(0, 2),
            trailing = if (permissions.hasReadSms) ({ Icon(Icons.Rounded.CheckCircle, "Allowed") }) else null,
        )
        SettingsItem(
            "Receive SMS", if (permissions.hasReceiveSms) "Allowed" else "Adds new transactions as messages arrive", Icons.Rounded.MarkChatRead,
            position = groupPositionOf(1, 2),
            trailing = if (permissions.hasReceiveSms) ({ Icon(Icons.Rounded.CheckCircle, "Allowed") }) else null,
        )
    }
    // granted needs both permissions. With only one held, the button still shows, and request asks
    // again.
    if (!permissions.granted) {
        Spacer(Modifier.height(MaterialTheme.spacing.large))
        Button(onClick = permissions::request) { Text("Allow SMS access") }
    }
}

/** The wizard's last step: finish plain, or finish and open one of the shortcuts. */
@Composable
internal fun DoneStep(onFinish: (String?) -> Unit) {
    StepHeading("You're all set", "Jump straight in, or tap Go to Paisa to start on Home.")
    // Each entry is icon, title, and the destination string passed to onFinish. The list order
    // sets each row's group position and its rowTone.
    val shortcuts = listOf(
        Triple(Icons.Rounded.Add, "Add a transaction", "add_transaction"),
        Triple(Icons.AutoMirrored.Rounded.ReceiptLong, "Import a bank statement", "statement_import"),
        Triple(Icons.Rounded.CloudUpload, "Set up backup", "backup"),
        Triple(Icons.Rounded.AutoAwesome, "Add an AI key", "ai_settings"),
    )
    SettingsGroup {
        // The index i drives both groupPositionOf(i, 4) and rowTone(i), so the first row gets the
        // top shape and tone 0.
        shortcuts.forEachIndexed { i, (icon, title, destination) ->
            SettingsItem(
                title, null, icon,
                position = groupPositionOf(i, shortcuts.size),
                containerColor = rowTone(i).container,
                contentColor = rowTone(i).content,
                onClick = { onFinish(destination) },
            )
        }
    }
}

/** The SMS permissions for the setup wizard; a grant only updates the step. */
@Composable
internal fun rememberSetupSmsPermissions(): SmsPermissions = rememberSmsPermissions({}, {})

/** Whether the permissions SMS import needs are both held. */
internal val SmsPermissions.granted: Boolean get() = hasReadSms && hasReceiveSms
