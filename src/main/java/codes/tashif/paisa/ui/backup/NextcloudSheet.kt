/*
 * A bottom sheet that collects a Nextcloud server URL, then either hands off to a browser-based
 * login or takes a user and password directly. The typed values live in remembered local state.
 * Both login buttons go through validateServer, which asks the caller's serverError function about
 * the URL before any callback fires. A returned message is shown under the URL field until the
 * next edit. When onProxyChange is supplied, a proxy field appears and its text is passed back
 * just before the chosen login callback.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.theme.spacing

/**
 * serverError returns a message for an unacceptable URL, or null when it is acceptable.
 * onManualLogin receives server URL, user and password in that order.
 */
@Composable
fun NextcloudSheet(
    initialServer: String,
    serverError: (String) -> String?,
    onDismiss: () -> Unit,
    onBrowserLogin: (String) -> Unit,
    onManualLogin: (String, String, String) -> Unit,
    initialProxy: String? = null,
    onProxyChange: ((String) -> Unit)? = null
) {
    // remember has no keys here, so the fields are seeded once; later changes to initialServer or
    // initialProxy do not overwrite what the user typed while the sheet stays composed.
    var serverUrl by remember { mutableStateOf(initialServer) }
    // A null initialProxy becomes an empty string, so an untouched proxy field is reported to
    // onProxyChange as "".
    var proxyText by remember { mutableStateOf(initialProxy.orEmpty()) }
    // The sheet starts in browser mode. Only the text button sets this to true and nothing sets it
    // back, so once switched, the manual fields stay.
    var advanced by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Null means no error is shown. Only validateServer sets it, and every URL edit clears it.
    var serverErr: String? by remember { mutableStateOf(null) }

    // skipPartiallyExpanded = true so the sheet always opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Validates the server URL; only on success is the proxy reported and the action run.
    fun validateServer(onSuccess: () -> Unit) {
        // The check runs only on a button press, not while typing. For example, if serverError
        // returns a message for the typed URL, the field turns red and neither onProxyChange nor
        // the login callback runs.
        serverErr = serverError(serverUrl)
        if (serverErr == null) {
            // The proxy is reported before onSuccess, so the caller receives it ahead of the login
            // callback. It is reported on every successful press, even if unchanged.
            onProxyChange?.invoke(proxyText)
            onSuccess()
        }
    }

    AdaptiveSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.larger),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Connect Nextcloud",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Backups go to a Paisa folder in your Nextcloud files.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it; serverErr = null },
                label = { Text("Nextcloud URL") },
                placeholder = { Text("https://cloud.example.com") },
                singleLine = true,
                isError = serverErr != null,
                supportingText = serverErr?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth()
            )

            // The proxy field is only offered when the caller can store it.
            if (onProxyChange != null) {
                OutlinedTextField(
                    value = proxyText,
                    onValueChange = { proxyText = it },
                    label = { Text("CORS proxy (optional)") },
                    placeholder = { Text("https://cors.example.com") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("Forwards browser-based login and connection.") }
                )
            }

            if (!advanced) {
                Button(
                    onClick = { validateServer { onBrowserLogin(serverUrl) } },
                    enabled = serverUrl.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Continue in browser")
                }

                TextButton(
                    onClick = { advanced = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Use username & password instead")
                }
            } else {
                // User and password are held only in this composable's state and are not validated
                // here beyond the non-blank check on Connect.
                OutlinedTextField(
                    value = user,
                    onValueChange = { user = it },
                    label = { Text("User") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    label = { Text("Password") },
                    supportingText = { Text("An app password is recommended.") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                FilledTonalButton(
                    onClick = {
                        validateServer { onManualLogin(serverUrl, user, pass) }
                    },
                    enabled = serverUrl.isNotBlank() && user.isNotBlank() && pass.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Connect")
                }
            }
        }
    }
}
