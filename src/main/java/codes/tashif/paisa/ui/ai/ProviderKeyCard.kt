/*
 * Renders a provider's key settings as a label plus a card, reading every value from a
 * ProviderKeyState and sending each edit or action back through the matching callback rather than
 * changing state here. The only local state is whether the key text is unmasked, which lives in
 * this composition and resets when it leaves. The saved flag on the state decides which actions
 * are usable: typing enables Save, while Test and Remove depend on a key already being stored.
 * Each button wraps its callback in a remembered lambda that fires a haptic cue first.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * Settings card: API key field with show/hide, optional endpoint URL, then the
 * connection actions. A row with Save (enabled once a key is typed) and Test
 * (enabled once a key is saved), and a full-width outlined action to remove a
 * saved key. The last test result, if any, is shown below.
 */
@Composable
fun ProviderKeyCard(
    state: ProviderKeyState,
    onKeyChange: (String) -> Unit,
    onBaseUrlChange: (String) -> Unit,
    onSave: () -> Unit,
    onTest: () -> Unit,
    onRemove: () -> Unit,
) {
    // The click lambdas below are remembered with haptics as a key, so a new haptics instance
    // rebuilds them instead of leaving stale lambdas that call the old one.
    val haptics = rememberHaptics()
    // The toggle lambda is remembered only against haptics but still sees the current value,
    // because it reads and writes through this delegated MutableState rather than a copied
    // Boolean.
    var passwordVisible by remember { mutableStateOf(false) }

    // The label is emitted as a sibling of the Surface, so the caller's parent layout decides
    // where it sits relative to the card.
    SettingsSectionLabel("Connection")
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            // The key is masked unless the user toggles it visible.
            OutlinedTextField(
                value = state.key,
                onValueChange = onKeyChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(state.keyLabel) },
                supportingText = {
                    Text(
                        if (state.hasKey) "Key saved on this device, encrypted"
                        else "Stays on this device, encrypted",
                    )
                },
                singleLine = true,
                visualTransformation =
                    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
                shape = MaterialTheme.shapes.large,
                trailingIcon = {
                    IconButton(onClick = remember(haptics) { { haptics.toggle(!passwordVisible); passwordVisible = !passwordVisible } }) {
                        // The icon shows the action a tap would take, so a visible key shows the
                        // hide symbol.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = if (passwordVisible) "Hide key" else "Show key",
                        )
                    }
                },
            )

            // Only shown for providers with a configurable endpoint.
            state.baseUrl?.let { url ->
                OutlinedTextField(
                    value = url,
                    onValueChange = onBaseUrlChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Endpoint URL") },
                    supportingText = { Text(state.baseUrlError ?: state.baseUrlHint) },
                    isError = state.baseUrlError != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                    ),
                    shape = MaterialTheme.shapes.large,
                )
            }

            // Top alignment keeps both buttons level if one label wraps to more lines than the
            // other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                verticalAlignment = Alignment.Top,
            ) {
                // isNotBlank means a key of only spaces, such as "   ", leaves Save disabled. An
                // empty field does the same.
                Button(
                    onClick = remember(haptics, onSave) { { haptics.confirm(); onSave() } },
                    modifier = Modifier.weight(1f),
                    enabled = state.key.isNotBlank(),
                    content = { Text("Save") },
                )
                // Test follows the saved flag, not the field, so it stays usable after the field
                // is cleared as long as a key is stored. Typing a new key does not enable it until
                // that key is saved.
                FilledTonalButton(
                    onClick = remember(haptics, onTest) { { haptics.click(); onTest() } },
                    modifier = Modifier.weight(1f),
                    enabled = state.hasKey,
                    content = { Text("Test connection") },
                )
            }

            // With no stored key, Remove is not composed at all rather than shown as disabled,
            // which shortens the card.
            if (state.hasKey) {
                // The reject haptic marks removal as a destructive action, unlike the confirm and
                // click cues used by Save and Test.
                OutlinedButton(
                    onClick = remember(haptics, onRemove) { { haptics.reject(); onRemove() } },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Remove key") },
                )
            }

            // A null result composes nothing, so the card ends at the buttons until a test has
            // produced an outcome.
            state.testResult?.let { AiResultCard(it) }
        }
    }
}
