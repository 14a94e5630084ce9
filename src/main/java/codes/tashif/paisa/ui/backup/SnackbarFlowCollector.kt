package codes.tashif.paisa.ui.backup

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in a snackbar. */
private class SnackbarFlowCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Suspends until the snackbar is dismissed, so later messages wait their turn.
        snackbar.showSnackbar(value)
    }
}
