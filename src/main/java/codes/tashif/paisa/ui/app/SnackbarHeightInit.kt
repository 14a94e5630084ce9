/*
 * Returns a coroutine block that gives an unset snackbar height a default of 72dp in pixels.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal fun snackbarHeightInit(density: Density, state: MutableFloatState): (suspend CoroutineScope.() -> Unit) = {
    if (state.floatValue == 0f) {
        state.floatValue = with(density) { 72.dp.toPx() }
    }
}
