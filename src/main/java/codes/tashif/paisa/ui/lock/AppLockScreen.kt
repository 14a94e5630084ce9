/*
 * A full-screen lock cover with an icon, a title, a status line and an Unlock button, all centred
 * in one column. The caller's onUnlock does the actual unlocking; this screen only decides when to
 * call it and what to say. The available flag controls both the automatic prompt and the button,
 * and a non-null message replaces the default text.
 */
package codes.tashif.paisa.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.theme.spacing

/**
 * Covers the app while it is locked. The prompt opens by itself when the screen first shows; the
 * Unlock button opens it again after a cancel or an error, whose text [message] carries.
 */
@Composable
fun AppLockScreen(message: String?, onUnlock: () -> Unit, available: Boolean) {
    // The effect is keyed on Unit, so the prompt opens automatically only once each time the
    // screen enters composition. Recompositions after a cancel do not reopen it, and nothing opens
    // while available is false.
    LaunchedEffect(Unit) { if (available) onUnlock() }
    Column(
        Modifier.fillMaxSize().padding(MaterialTheme.spacing.extraLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Lock, contentDescription = null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(MaterialTheme.spacing.large))
        Text("Paisa is locked", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(MaterialTheme.spacing.small))
        // A message takes priority over both defaults and is shown in the error colour. Without
        // one, the text depends on available and uses the muted colour.
        Text(
            message ?: if (available) "Unlock to see your money" else "No biometrics or screen lock is set up on this device",
            style = MaterialTheme.typography.bodyMedium,
            color = if (message != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(MaterialTheme.spacing.large))
        // With no biometrics or screen lock set up, the button is disabled, so onUnlock is never
        // called from here in that case.
        Button(onClick = onUnlock, enabled = available) {
            Icon(Icons.Rounded.Fingerprint, contentDescription = null)
            Spacer(Modifier.size(MaterialTheme.spacing.small))
            Text("Unlock")
        }
    }
}
