/*
 * Adapts a RestoreResult flow to a no-argument callback for the backup UI.
 */
package codes.tashif.paisa.ui.backup

import codes.tashif.paisa.backup.RestoreResult

import kotlinx.coroutines.flow.FlowCollector

/** Calls onRestored for every emitted restore result. */
private class RestoreResultFlowCollector(
    private val onRestored: () -> Unit,
) : FlowCollector<RestoreResult> {
    /**
     * The value is ignored, so every kind of result triggers the same callback.
     */
    override suspend fun emit(value: RestoreResult) {
        onRestored()
    }
}
