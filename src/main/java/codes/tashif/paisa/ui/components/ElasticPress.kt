package codes.tashif.paisa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Pressable "elastic" interaction for cards and buttons.
 *
 * Pointer position maps to a tilt direction that slightly squishes the surface
 * (directional elasticity), and a ripple expands from the contact point.
 * Springs: snappy on press (high stiffness) and bouncy on release (low damping).
 */
class ElasticPressState {
    internal var dx by mutableFloatStateOf(0f)     // mapped to -1..1
    internal var dy by mutableFloatStateOf(0f)
    var pressed by mutableStateOf(false)
    var touch by mutableStateOf<Offset?>(null)
        internal set
    /**
     * This is kept after release so the fading glow stays where the finger left.
     */
    internal var lastTouch by mutableStateOf<Offset?>(null)
    /** Ripple origin (finger was down here); progress 0..1 is held in [ripple]. */
    internal var rippleOrigin by mutableStateOf<Offset?>(null)
    /**
     * It starts at 1 so no ripple is drawn before the first touch.
     */
    internal val ripple = Animatable(1f)           // 1 = finished / idle
}

@Composable
fun rememberElasticPress(): ElasticPressState = remember { ElasticPressState() }

@Composable
fun Modifier.elasticPress(
    state: ElasticPressState,
    maxStretch: Float = 0.06f,
    maxTranslate: Dp = 1.8.dp,
    pressedScale: Float = 0.95f,
    releaseOnDrag: Boolean = false,
): Modifier {
    val scope = rememberCoroutineScope()
    // The spec is picked at recomposition, so moves while pressed use the stiff spring and the
    // return to 0 uses the bouncy one.
    val spec = if (state.pressed) {
        spring<Float>(dampingRatio = 0.82f, stiffness = 550f)     // snappy follow
    } else {
        spring<Float>(dampingRatio = 0.52f, stiffness = 350f)     // bouncy release
    }
    val animDx by animateFloatAsState(state.dx, spec, label = "elastic_dx")
    val animDy by animateFloatAsState(state.dy, spec, label = "elastic_dy")
    val targetScale = if (state.pressed) pressedScale else 1f
    val animScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = if (state.pressed) tween(90, easing = FastOutSlowInEasing)
        else spring(dampingRatio = 0.62f, stiffness = 420f),
        label = "elastic_scale",
    )

    return this
        .pointerInput(state, releaseOnDrag) {
            // Initial pass: we OBSERVE the event stream (never consume) so other
            // gesture handlers on the same element keep working.
            awaitPointerEventScope {
                var downPos: Offset? = null
                var cancelled = false
                while (true) {
                    // Only the first pointer drives the effect. An event with no changes is
                    // skipped.
                    val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull() ?: continue
                    // Lifting the finger resets the tilt and clears the cancel flag, so the next
                    // press starts fresh.
                    if (!change.pressed) {
                        downPos = null
                        state.touch = null
                        state.pressed = false
                        state.dx = 0f
                        state.dy = 0f
                        cancelled = false
                        continue
                    }
                    // After a drag cancels the press, further moves are ignored until the finger
                    // lifts.
                    if (cancelled) continue
                    val pos = change.position
                    // The first pressed event of a gesture records where the drag distance is
                    // measured from.
                    val down = downPos ?: pos.also { downPos = it }
                    // Contextual release: once the finger travels more than the touch
                    // slop it is a scroll / swipe gesture, so the press yields
                    // instead of jittering under the finger while the page moves.
                    if (releaseOnDrag && (pos - down).getDistance() > viewConfiguration.touchSlop) {
                        state.touch = null
                        state.dx = 0f
                        state.dy = 0f
                        state.pressed = false
                        cancelled = true
                        continue
                    }
                    // touch is null only between gestures or after a drag cancel, so the ripple
                    // restarts from 0 once per contact.
                    if (state.touch == null) {
                        // Fresh contact — fire the ripple from the finger.
                        state.rippleOrigin = pos
                        scope.launch {
                            state.ripple.snapTo(0f)
                            state.ripple.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
                        }
                    }
                    state.touch = pos
                    state.lastTouch = pos
                    state.pressed = true
                    val w = size.width / 2f
                    val h = size.height / 2f
                    // Guards the division while the element has no size yet. Example: width 200
                    // gives w = 100, so x = 150 maps to dx = 0.5 and x = 250, outside the bounds,
                    // clamps to 1.
                    if (w > 0f && h > 0f) {
                        state.dx = ((pos.x - w) / w).coerceIn(-1f, 1f)
                        state.dy = ((pos.y - h) / h).coerceIn(-1f, 1f)
                    }
                }
            }
        }
        .graphicsLayer {
            // Directional elasticity: the dominant axis of the finger's tilt stretches;
            // travel shifts the whole surface toward the press.
            val stretchX = 1f + abs(animDx) * maxStretch - abs(animDy) * 0.03f
            // Y stretches 6% more than X. Example: dx = 1, dy = 0, maxStretch 0.06 gives stretchX
            // 1.06 and stretchY 0.97.
            val stretchY = 1f + abs(animDy) * (maxStretch * 1.06f) - abs(animDx) * 0.03f
            // The pivot moves away from the finger: dx = 1 puts it at 0.2 of the width. The clamp
            // holds when the bouncy spring overshoots past ±1.
            transformOrigin = TransformOrigin(
                (0.5f - animDx * 0.3f).coerceIn(0.15f, 0.85f),
                (0.5f - animDy * 0.3f).coerceIn(0.15f, 0.85f),
            )
            scaleX = animScale * stretchX
            scaleY = animScale * stretchY
            translationX = animDx * maxTranslate.toPx()
            translationY = animDy * maxTranslate.toPx()
        }
}

/**
 * Contact feedback: a static inner glow following the finger plus a radial ripple that
 * expands from the contact point and fades as it grows. Nothing is clipped, so a press
 * right at a card corner flows across the edge.
 */
@Composable
fun Modifier.pressGlow(state: ElasticPressState): Modifier {
    val pressed = state.pressed
    val glow by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = tween(if (pressed) 120 else 260, easing = FastOutSlowInEasing),
        label = "press_glow",
    )
    val scheme = MaterialTheme.colorScheme
    // On dark surfaces a white glow is used, because tinted primary would barely show.
    val dark = scheme.surface.luminance() < 0.5f
    val hue = if (dark) Color.White else scheme.primary
    val edgeHot = hue.copy(alpha = 0.20f)
    val edgeWarm = scheme.primary.copy(alpha = if (dark) 0.14f else 0.08f)

    return this.drawWithContent {
        drawContent()
        // 1) Static inner glow while the finger rests — fades fast on release.
        if (glow > 0.01f) {
            // It falls back to the last contact while fading out, and to the centre if there was
            // none.
            val origin = state.touch ?: state.lastTouch ?: Offset(size.width / 2f, size.height / 2f)
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        edgeHot.copy(alpha = edgeHot.alpha * glow),
                        edgeWarm.copy(alpha = edgeWarm.alpha * glow),
                        Color.Transparent,
                    ),
                    center = origin,
                    radius = size.minDimension * 2.2f,
                ),
            )
        }
        // 2) Ripple: a radial flash from the contact point that grows toward the
        //    far edge while it fades away.
        val progress = state.ripple.value
        val origin = state.rippleOrigin
        // After release the ripple fades together with the glow instead of cutting off.
        val textureGain = if (pressed) 1f else glow
        val visibility = (1f - progress) * textureGain
        if (origin != null && progress < 1f && visibility > 0.01f) {
            // The radius grows from a 12dp seed to 0.9 of the longer side. Example: 36px inset on
            // a 300px-wide card at progress 0.5 gives 36 + (270 − 36) × 0.5 = 153px.
            val inset = 12.dp.toPx()
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        edgeHot.copy(alpha = edgeHot.alpha * 0.85f * visibility),
                        edgeWarm.copy(alpha = edgeWarm.alpha * 0.45f * visibility),
                        Color.Transparent,
                    ),
                    center = Offset(origin.x.coerceIn(0f, size.width), origin.y.coerceIn(0f, size.height)),
                    radius = inset + (size.maxDimension * 0.9f - inset) * progress,
                ),
            )
        }
    }
}

// Convenience presets for cards and buttons.
@Composable fun Modifier.elasticCard(): Modifier = elasticPress(rememberElasticPress(), maxStretch = 0.012f, maxTranslate = 1.dp, pressedScale = 0.98f, releaseOnDrag = true)
/**
 * Each preset remembers its own state, so that state can't be passed to pressGlow.
 */
@Composable fun Modifier.elasticButton(): Modifier = elasticPress(rememberElasticPress(), maxStretch = 0.08f, maxTranslate = 2.dp, pressedScale = 0.94f, releaseOnDrag = true)
