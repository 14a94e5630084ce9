package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalWindowInfo

/**
 * Returns a focus target that requests keyboard focus whenever the window is
 * focused and neither the target nor any descendant owns focus.
 */
@Composable
fun rememberShellKeyboardFocus(enabled: Boolean): Modifier {
    // When disabled nothing is remembered, so toggling enabled discards the requester and the
    // tracked focus.
    if (!enabled) return Modifier

    val requester = remember { FocusRequester() }
    val hasFocus = remember { mutableStateOf(false) }
    val windowIsFocused = LocalWindowInfo.current.isWindowFocused

    // Keyed on both values, so losing focus or the window regaining it reruns the request.
    LaunchedEffect(hasFocus.value, windowIsFocused) {
        if (!hasFocus.value && windowIsFocused) requester.requestFocus()
    }

    return Modifier
        .onFocusChanged { hasFocus.value = it.hasFocus }
        .focusRequester(requester)
        .focusTarget()
}
