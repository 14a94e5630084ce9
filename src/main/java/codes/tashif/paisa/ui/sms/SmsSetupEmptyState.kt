package codes.tashif.paisa.ui.sms

import androidx.compose.runtime.Composable
import codes.tashif.paisa.ui.components.EmptyState

/** Shown in place of the "Not recognized" list when it is empty. */
@Composable
internal fun SmsSetupEmptyState() {
    EmptyState("Nothing to review", "Bank messages Paisa couldn't read show up here")
}
