/*
 * Shows a bottom-sheet form where the user names a custom provider, picks its API style and enters
 * a base URL. All three values live in remembered Compose state, and the chosen style also sets
 * the URL field's placeholder. On submit, the URL is normalized and checked before anything is
 * handed to the caller. The caller's onAdd gets the name, style and URL, plus a callback it can
 * use to push a later error message back under the URL field.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.BaseUrlSafety
import codes.tashif.paisa.ai.store.ProviderResolution
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * The sheet never closes itself: closing is left to onDismiss and to whatever the caller does
 * after onAdd.
 */
@Composable
fun AddCustomProviderSheet(
    onDismiss: () -> Unit,
    onAdd: (String, ApiStyle, String, (String) -> Unit) -> Unit,
) {
    val haptics = rememberHaptics()
    var name by remember { mutableStateOf("") }
    // Starts on OPENAI, so the first placeholder shown is the local-network http example from
    // placeholderFor.
    var style by remember { mutableStateOf(ApiStyle.OPENAI) }
    var url by remember { mutableStateOf("") }
    // Null means the field is valid. When non-null, this text replaces the URL helper line and
    // puts the field in its error state.
    var urlError by remember { mutableStateOf<String?>(null) }

    AdaptiveSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.larger),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("Add custom provider", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                "A server such as LM Studio, vLLM, llama.cpp or a hosted proxy.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                placeholder = { Text("My server") },
                singleLine = true,
                shape = MaterialTheme.shapes.large,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                modifier = Modifier.fillMaxWidth(),
            )

            Text("API style", style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
            ) {
                // Only the styles in ApiStyle.customStyles are offered as chips. The chip whose
                // value equals the current style is shown as selected.
                ApiStyle.customStyles.forEach { candidate ->
                    FilterChip(
                        selected = candidate == style,
                        onClick = {
                            haptics.tick()
                            style = candidate
                        },
                        label = { Text(candidate.label) },
                    )
                }
            }

            // Editing the URL clears urlError, so an old message does not linger once the user
            // starts correcting the value.
            OutlinedTextField(
                value = url,
                onValueChange = {
                    url = it
                    urlError = null
                },
                label = { Text("Base URL") },
                placeholder = { Text(placeholderFor(style)) },
                supportingText = {
                    Text(
                        urlError
                            ?: "https anywhere. Plain http only for this device or your local network.",
                    )
                },
                isError = urlError != null,
                singleLine = true,
                shape = MaterialTheme.shapes.large,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                ),
                modifier = Modifier.fillMaxWidth(),
            )

            Button(
                onClick = {
                    val check = runCatching { BaseUrlSafety.check(ProviderResolution.normalize(url)) }
                    urlError = check.exceptionOrNull()?.message
                    if (urlError == null) {
                        haptics.confirm()
                        // The URL is passed exactly as typed; the normalized form is used only for
                        // the check above. The trailing lambda lets the caller report a failure
                        // afterwards, which turns the field red with that message.
                        onAdd(name, style, url) { message -> urlError = message }
                    } else {
                        // A failed check gives reject haptics and leaves urlError showing in the
                        // field.
                        haptics.reject()
                    }
                },
                enabled = url.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Add provider")
            }
        }
    }
}

/**
 * Anthropic and Gemini styles get https proxy examples. Every other style falls back to a
 * plain-http LAN address, which matches the hint that http is allowed only on local networks.
 */
private fun placeholderFor(style: ApiStyle): String = when (style) {
    ApiStyle.ANTHROPIC -> "https://proxy.example.com"
    ApiStyle.GEMINI -> "https://proxy.example.com/v1beta"
    else -> "http://192.168.1.20:1234/v1"
}
