@file:JvmName("HapticsKt")

package codes.tashif.paisa.ui.haptics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * [Haptics] bound to this composition's [LocalHapticFeedback] — fresh whenever
 * the platform feedback handler changes.
 */
@Composable
fun rememberHaptics(): Haptics {
    val feedback = LocalHapticFeedback.current
    // Keyed on feedback, so recomposition reuses one Haptics until the handler changes.
    return remember(feedback) { Haptics(feedback) }
}
