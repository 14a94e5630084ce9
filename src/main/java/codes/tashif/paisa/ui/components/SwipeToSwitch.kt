package codes.tashif.paisa.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Horizontal swipe between siblings. Swipe LEFT (finger moves left) advances
 * to the next item, swipe RIGHT returns to the previous.
 *
 * The threshold is 64.dp. Once the accumulated drag passes a quarter of the
 * threshold, the pointer changes are consumed.
 */
@Composable
fun Modifier.swipeToSwitch(
    enabled: Boolean = true,
    onPrevious: () -> Unit,
    onNext: () -> Unit
): Modifier {
    if (!enabled) return this
    val density = LocalDensity.current
    // At density 2.0 this is 128px, and consuming starts past 32px.
    val threshold = with(density) { 64.dp.toPx() }
    val onPreviousState = rememberUpdatedState(onPrevious)
    val onNextState = rememberUpdatedState(onNext)
    // Keyed on threshold so the detector restarts when density changes it; callbacks go through
    // rememberUpdatedState, so new lambdas never restart the gesture.
    return pointerInput(threshold) {
        var dragTotal = 0f
        detectHorizontalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragEnd = {
                when {
                    // A negative total is a leftward drag; landing exactly on the threshold still
                    // counts.
                    dragTotal <= -threshold -> onNextState.value()
                    dragTotal >= threshold -> onPreviousState.value()
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                dragTotal += dragAmount
                if (kotlin.math.abs(dragTotal) > threshold / 4) change.consume()
            }
        )
    }
}
