package codes.tashif.paisa.ui.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared motion helpers for the app: springs for list placement and inline
 * reveals, fast tweens for fades, and a translation + fade + scale entrance
 * used by [riseIn].
 */

/** Springy placement spec for list items. */
fun <T> listPlacementSpring(): FiniteAnimationSpec<T> = spring(
    dampingRatio = 0.68f,
    stiffness = 380f,
)

/**
 * The app's standard inline-content reveal: height animates on a spring while the
 * content fades in, so expanding/collapsing content glides open instead of a
 * linear slide.
 */
fun springExpand(): EnterTransition =
    expandVertically(spring(dampingRatio = 0.8f, stiffness = 450f)) + fadeIn(tween(180))

fun springCollapse(): ExitTransition =
    shrinkVertically(spring(dampingRatio = 0.8f, stiffness = 450f)) + fadeOut(tween(150))

/**
 * A smooth entrance for a screen or freshly-inserted section: a gentle scale up,
 * a soft upward rise and a fade, all driven by one spring. Plays once per
 * composition slot and quickly settles.
 */
@Composable
fun Modifier.riseIn(
    fromScale: Float = 0.96f,
    rise: Dp = 12.dp,
): Modifier {
    // Saveable so a configuration change or restored back stack does not replay the entrance.
    val played = rememberSaveable { mutableStateOf(false) }
    // Starts at 1 when already played, so restored content is never drawn faded or shrunk.
    val progress = remember { Animatable(if (played.value) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!played.value) {
            progress.animateTo(1f, animationSpec = spring(dampingRatio = 0.78f, stiffness = 380f))
            // Set only after the animation finishes; if cancelled midway, the entrance plays again
            // next time.
            played.value = true
        }
    }
    return graphicsLayer {
        val p = progress.value
        // The spring is underdamped and can overshoot past 1, so alpha is clamped; translation and
        // scale are not, so they overshoot slightly before settling.
        alpha = p.coerceIn(0f, 1f)
        // With rise = 12.dp, content starts 12dp lower and ends at its place.
        translationY = (1f - p) * rise.toPx()
        // Linear from fromScale to 1, e.g. 0.96 at p = 0.5 gives 0.98.
        val s = fromScale + (1f - fromScale) * p
        scaleX = s
        scaleY = s
    }
}

/**
 * Rotation for an expand/collapse caret: springs to 180° when [expanded],
 * back to 0° otherwise.
 */
@Composable
fun expandArrowRotation(expanded: Boolean): Float {
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "expand_arrow",
    )
    return rotation
}
