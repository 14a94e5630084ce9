/*
 * Builds a pointer-input handler that waits for taps and clears focus through the given
 * FocusManager on each one.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun clearFocusOnTap(
    focusManager: FocusManager,
): PointerInputEventHandler = {
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
