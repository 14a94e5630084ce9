/*
 * Shows each collected SnackbarEvent on the given SnackbarHostState. showSnackbar suspends until
 * the snackbar is dismissed or its action is used, so events are shown one after another.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import codes.tashif.paisa.core.SnackbarEvent

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarEventCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<SnackbarEvent> {
    // onAction only fires when the snackbar action was performed.
    override suspend fun emit(value: SnackbarEvent) {
        val message = value.message
        val actionLabel = value.actionLabel
        // An event with an action label stays up longer, leaving time to tap the action. A plain
        // message uses the short duration.
        val duration = if (value.actionLabel != null) {
            SnackbarDuration.Long
        } else {
            SnackbarDuration.Short
        }

        // Passing false hides the separate dismiss button.
        val result = snackbarHostState.showSnackbar(message, actionLabel, false, duration)
        if (result == SnackbarResult.ActionPerformed) {
            value.onAction?.invoke()
        }
    }
}
