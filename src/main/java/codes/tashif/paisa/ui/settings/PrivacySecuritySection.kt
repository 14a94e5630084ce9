/*
 * Renders the Privacy & security settings group, with one row for hiding home balances by default
 * and one for a biometric app lock. The caller owns both settings: this section only reads
 * hideByDefault and biometricEnabled and reports changes through callbacks, so each switch shows
 * whatever value the caller passes back. Turning the lock off takes effect at once. Turning it on
 * goes through enableWithBiometrics, which saves the change only after a successful biometric
 * prompt. When biometrics are unavailable, an attempt to enable shows the status message instead.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.haptics.Haptics
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.lock.Biometrics
import codes.tashif.paisa.ui.lock.rememberBiometrics

@Composable
fun PrivacySecuritySection(
    hideByDefault: Boolean,
    biometricEnabled: Boolean,
    onSetHideBalancesByDefault: (Boolean) -> Unit,
    onSetBiometricLockEnabled: (Boolean) -> Unit,
    onShowMessage: (String) -> Unit,
) {
    val haptics = rememberHaptics()
    val biometrics = rememberBiometrics()
    // canLock blocks turning the lock on, but never blocks turning it off.
    val canLock = biometrics.available

    SettingsSectionLabel("Privacy & security")

    // groupPositionOf takes a row index and the row count, so adding a row means changing the
    // count of 2 in every call.
    SettingsGroup {
        // Tapping the row passes the negation of the current value, so the row and its switch both
        // flip the setting the same way.
        SettingsItem(
            title = "Hide balances by default",
            subtitle = "Home amounts start hidden until you reveal them",
            icon = Icons.Rounded.VisibilityOff,
            position = groupPositionOf(0, 2),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            onClick = {
                haptics.toggle(!hideByDefault)
                onSetHideBalancesByDefault(!hideByDefault)
            },
            trailing = {
                Switch(
                    checked = hideByDefault,
                    onCheckedChange = {
                        haptics.toggle(it)
                        onSetHideBalancesByDefault(it)
                    },
                )
            },
        )

        // The "Require biometrics" text appears only when canLock and biometricEnabled are both
        // true. Every other case shows biometrics.statusMessage.
        val lockSubtitle = if (canLock)
            (if (biometricEnabled) "Require biometrics when opening Paisa" else biometrics.statusMessage)
        else biometrics.statusMessage

        val lockIcon = if (biometricEnabled) Icons.Rounded.Lock else Icons.Rounded.Fingerprint
        val lockPosition = groupPositionOf(1, 2)
        // Error colours mark the lock as active.
        val lockBg = if (biometricEnabled) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.tertiaryContainer
        val lockFg = if (biometricEnabled) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onTertiaryContainer

        // The switch stays enabled while the lock is on, even if biometrics have become
        // unavailable, so the user can still turn the lock off.
        SettingsItem(
            title = "App lock",
            subtitle = lockSubtitle,
            icon = lockIcon,
            position = lockPosition,
            containerColor = lockBg,
            contentColor = lockFg,
            onClick = {
                if (biometricEnabled) {
                    // Turning the lock off needs no authentication.
                    haptics.toggle(false)
                    onSetBiometricLockEnabled(false)
                } else if (!canLock) onShowMessage(biometrics.statusMessage)
                else {
                    enableWithBiometrics(biometrics, haptics, onSetBiometricLockEnabled, onShowMessage)
                }
            },
            trailing = {
                Switch(
                    checked = biometricEnabled,
                    onCheckedChange = { on ->
                        if (!on) {
                            haptics.toggle(false)
                            onSetBiometricLockEnabled(false)
                        } else if (!canLock) onShowMessage(biometrics.statusMessage)
                        else {
                            enableWithBiometrics(biometrics, haptics, onSetBiometricLockEnabled, onShowMessage)
                        }
                    },
                    enabled = canLock || biometricEnabled,
                )
            },
        )
    }
}

/**
 * Shows the biometric prompt and turns the lock on only from onSuccess, where it also plays the
 * haptic and shows a confirmation. An error passes its message to onShowMessage and leaves the
 * setting unchanged, so the switch stays off.
 */
private fun enableWithBiometrics(
    biometrics: Biometrics,
    haptics: Haptics,
    onSetBiometricLockEnabled: (Boolean) -> Unit,
    onShowMessage: (String) -> Unit,
) {
    biometrics.authenticate(
        title = "Enable app lock",
        subtitle = "Confirm it's you to require unlock next time",
        onSuccess = {
            haptics.toggle(true)
            onSetBiometricLockEnabled(true)
            onShowMessage("App lock enabled")
        },
        onError = onShowMessage,
    )
}
