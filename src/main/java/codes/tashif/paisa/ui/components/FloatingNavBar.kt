package codes.tashif.paisa.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.platform.isImeVisible
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

val FloatingNavBarHeight = 64.dp
/**
 * 64.dp − 16.dp = 48.dp, leaving 8.dp above and below each item inside the bar.
 */
private val ItemHeight = FloatingNavBarHeight - 16.dp
private val Margin = 14.dp // tab bar floats inset from the screen edges

/**
 * Bottom padding that screen content reserves to stay clear of the floating dock.
 * Defaults to 0.dp.
 */
val LocalFloatingNavInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * The app's floating bottom tab bar: a pill hovering near the bottom edge with icon + label
 * tabs, frosted via `hazeEffect` when [hazeState] is set, a solid-tone `Surface` otherwise.
 *
 * Hides itself while the keyboard is up ([isImeVisible]).
 *
 * With [showLabels] the bar stretches (capped at 520.dp) and every tab takes an equal
 * weight via [RowScope.weight] with its label under the icon; otherwise the bar hugs its
 * icons and only the selected tab shows its label.
 *
 * - Active pill: a single shape-shifting plate animated via `animateFloatAsState` between
 *   positions measured with `Modifier.onGloballyPositioned`. The edge moving toward the new
 *   tab uses a stiffer spring than the trailing edge, so the pill visibly "stretches"
 *   between tabs.
 * - Tap micro-interaction: a per-tab icon motion (wiggle, hop, half turn or full turn).
 */
@Composable
fun FloatingNavBar(
    tabs: List<NavTab>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * When true the bar stretches to a capped width and every tab shows its label under the
     * icon; otherwise only the selected tab shows its label beside the icon.
     */
    showLabels: Boolean = false,
    hazeState: HazeState? = null,
) {
    val keyboardVisible = isImeVisible()
    AnimatedVisibility(
        visible = !keyboardVisible,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
        ) { it / 2 } + scaleIn(
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
            initialScale = 0.92f,
        ) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it / 2 }) +
            scaleOut(targetScale = 0.92f) + fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = Margin, top = 0.dp, end = Margin, bottom = Margin),
            contentAlignment = Alignment.Center,
        ) {
            val scheme = MaterialTheme.colorScheme
            // Dark themes get a subtler rim and black shadows.
            val isDark = scheme.surface.luminance() < 0.5f
            // Compositing 8% primary over surfaceContainerHigh yields an opaque colour. Each
            // branch then applies its own alpha: 0.70 to 0.50 in the glass gradient, full in the
            // solid Surface.
            val pillColorGlass = scheme.primary.copy(alpha = 0.08f).compositeOver(scheme.surfaceContainerHigh)

            // Elastic press on the whole dock; pressGlow goes on the row of items.
            val press = rememberElasticPress()
            // widthIn before fillMaxWidth lets the labelled bar fill the screen width but never
            // exceed 520.dp.
            val outerItemModifier = (if (showLabels) Modifier.widthIn(max = 520.dp).fillMaxWidth() else Modifier)
                .elasticPress(
                    press,
                    maxStretch = if (showLabels) 0.03f else 0.06f,
                    pressedScale = if (showLabels) 0.975f else 0.950f,
                )
            val pillInteractionModifier = (if (showLabels) Modifier.fillMaxWidth() else Modifier)
                .pressGlow(press)

            if (hazeState != null) {
                // Frosted glass: backdrop blur with a gradient tint and a thin white rim.
                Box(
                    modifier = outerItemModifier
                        .clip(CircleShape)
                        .hazeEffect(
                            state = hazeState,
                            style = HazeStyle(
                                backgroundColor = scheme.surface,
                                tints = listOf(
                                    HazeTint(
                                        Brush.linearGradient(
                                            listOf(
                                                pillColorGlass.copy(alpha = 0.70f),
                                                pillColorGlass.copy(alpha = 0.50f),
                                            ),
                                        ),
                                    ),
                                ),
                                blurRadius = 24.dp,
                                noiseFactor = 0.06f,
                                fallbackTint = HazeTint(pillColorGlass.copy(alpha = 0.9f)),
                            ),
                        )
                        .border(
                            width = 1.25.dp,
                            color = Color.White.copy(alpha = if (isDark) 0.14f else 0.70f),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The plate is slightly translucent here so the frosted backdrop shows through
                    // it, unlike the solid branch.
                    NavItems(tabs, selected, showLabels, scheme.secondaryContainer.copy(alpha = 0.80f), onSelect, pillInteractionModifier)
                }
            } else {
                // Solid fallback: tinted surface with a shadow, black in dark themes.
                Surface(
                    modifier = outerItemModifier.shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        clip = false,
                        ambientColor = if (isDark) Color.Black else scheme.primary.copy(alpha = 0.24f),
                        spotColor = if (isDark) Color.Black else scheme.primary.copy(alpha = 0.40f),
                    ),
                    shape = CircleShape,
                    color = pillColorGlass,
                ) {
                    NavItems(tabs, selected, showLabels, scheme.secondaryContainer, onSelect, pillInteractionModifier)
                }
            }
        }
    }
}

/**
 * The row inside the dock: one shared sliding pill plate behind the tabs. With showLabels
 * each item takes an equal weight; otherwise the row hugs its content.
 */
@Composable
private fun NavItems(
    tabs: List<NavTab>,
    selected: Int,
    showLabels: Boolean,
    pillColor: Color,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Measured position of each tab, reported from onGloballyPositioned; null until placed.
    val spans = remember(tabs.size) {
        // Keyed on tabs.size, so a change in tab count discards all measurements, while a
        // same-size list keeps the old ones until re-measured.
        mutableStateListOf<Span?>().apply { repeat(tabs.size) { add(null) } }
    }
    // Returns null when selected is outside 0 until tabs.size, as well as when that tab is not
    // placed yet.
    val current = spans.getOrNull(selected)
    // Plain array rather than state, so storing the last measured span during composition never
    // schedules another recomposition.
    val held = remember { arrayOfNulls<Span>(1) }
    if (current != null) held[0] = current
    // If the selected tab has no measurement (index out of range, or the list was just reset), the
    // pill stays where it was while alpha fades it out.
    val span = current ?: held[0] // keep the last known span while the selected tab is unmeasured

    // First placement snaps with no animation so opening a screen never plays a fly-in.
    var settled by remember { mutableStateOf(false) }
    // Keyed on whether a span exists, so it reruns only when that flips. settled is never reset,
    // so the pill keeps springing if the span later goes null and returns.
    LaunchedEffect(span != null) {
        if (span != null) {
            // Wait one frame after the first placement before enabling the springs.
            withFrameNanos { }
            settled = true
        }
    }
    // Holds [last selected index, direction], with 1 meaning rightward. It is a plain array so it
    // can be updated during composition without triggering recomposition; the initial direction is
    // 1.
    val moveDir = remember { intArrayOf(selected, 1) }
    // Negative indices are ignored and the previous direction is kept. Reselecting the same tab
    // leaves the direction unchanged.
    if (selected >= 0 && moveDir[0] != selected) {
        moveDir[1] = if (selected > moveDir[0]) 1 else -1
        moveDir[0] = selected
    }

    // The edge moving toward the new tab uses the stiffer spring, so the pill stretches
    // toward the target before the trailing edge catches up.
    val springStart = spring<Float>(0.84f, 600f)
    val springEnd = spring<Float>(0.90f, 320f)
    val startEdge by animateFloatAsState(
        targetValue = span?.left ?: 0f,
        animationSpec = when {
            !settled -> snap()
            moveDir[1] < 0 -> springStart // moving left: pull the left edge first
            else -> springEnd
        },
        label = "pill_start",
    )
    val endEdge by animateFloatAsState(
        targetValue = span?.let { it.left + it.width } ?: 0f,
        animationSpec = when {
            !settled -> snap()
            moveDir[1] > 0 -> springStart // moving right: pull the right edge first
            else -> springEnd
        },
        label = "pill_end",
    )
    // The pill fades out while the selected tab has no measurement and fades back in once it does.
    val alpha by animateFloatAsState(
        targetValue = if (current != null) 1f else 0f,
        label = "pill_alpha",
    )
    val highlightColor = pillColor

    // drawBehind follows padding, so its origin matches the children's positionInParent
    // coordinates and the spans can be drawn as measured.
    Row(
        modifier = modifier
            .height(FloatingNavBarHeight)
            .padding(horizontal = 8.dp, vertical = 0.dp)
            // Highlight sits BEHIND the tab content, drawn in the dock's coordinate space.
            .drawBehind {
                // Before measurement both edges are 0, so nothing is drawn. The check also skips
                // any frame where the edges cross.
                if (alpha > 0f && endEdge > startEdge) {
                    val h = ItemHeight.toPx()
                    // Centres the plate vertically, e.g. Row 64.dp and ItemHeight 48.dp give top =
                    // 8.dp.
                    val top = (size.height - h) / 2f
                    drawRoundRect(
                        color = highlightColor.copy(alpha = highlightColor.alpha * alpha),
                        topLeft = Offset(startEdge, top),
                        size = Size(endEdge - startEdge, h),
                        cornerRadius = CornerRadius(h / 2f),
                    )
                }
            }
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { i, tab ->
            FloatingNavItem(
                tab = tab,
                selected = i == selected,
                stacked = showLabels,
                onClick = { onSelect(i) },
                onPlaced = { measured -> if (spans[i] != measured) spans[i] = measured },
            )
        }
    }
}

@Composable
private fun RowScope.FloatingNavItem(
    tab: NavTab,
    selected: Boolean,
    stacked: Boolean,
    onClick: () -> Unit,
    onPlaced: (Span) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme

    // The unselected icon sits slightly smaller than the active one.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.94f,
        animationSpec = tween(180),
        label = "icon",
    )

    // Per-tab icon motion, fired on every tap.
    // Both animatables start and end at 0 so the icon returns to its rest pose.
    var bump by remember { mutableIntStateOf(0) }
    val turn = remember { Animatable(0f) }
    val hop = remember { Animatable(0f) }
    LaunchedEffect(bump) {
        // bump starts at 0, so no motion plays when the item first enters composition.
        if (bump == 0) return@LaunchedEffect
        // A new tap cancels the running effect mid-motion, so both values restart from rest.
        turn.snapTo(0f)
        hop.snapTo(0f)
        when (tab.motion) {
            TabMotion.WIGGLE -> {
                turn.animateTo(-5f, tween(65))
                turn.animateTo(5f, tween(85))
                turn.animateTo(-3f, tween(65))
                turn.animateTo(0f, tween(65))
            }
            TabMotion.HOP -> {
                // Jump up, then settle with a touch of spring bounce
                hop.animateTo(1f, tween(110, easing = FastOutSlowInEasing))
                // Low damping lets the icon overshoot below rest once before settling at 0.
                hop.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 500f))
            }
            TabMotion.HALF_TURN -> turn.animateTo(180f, tween(320))
            TabMotion.FULL_TURN -> turn.animateTo(360f, tween(420))
            TabMotion.NONE -> {} // no transition
        }
        // HALF_TURN and FULL_TURN end at 180 or 360 degrees. Snapping back leaves rotation at 0
        // for the next run, and a half turn does not stay upside down.
        turn.snapTo(0f)
    }

    val tint by animateColorAsState(
        targetValue = if (selected) scheme.onSecondaryContainer else scheme.onSurfaceVariant,
        label = "content",
    )
    // Horizontal padding animates between the stacked, selected and idle states.
    val contentPadH by animateDpAsState(
        targetValue = if (stacked) 4.dp else if (selected) 18.dp else 14.dp,
        animationSpec = spring(dampingRatio = 0.80f, stiffness = 400f),
        label = "pad",
    )

    val interaction = remember { MutableInteractionSource() }
    // weight only exists in RowScope. With stacked, every tab gets an equal share of the bar
    // width.
    val widthModifier = if (stacked) Modifier.weight(1f) else Modifier
    val itemModifier = widthModifier
        .height(ItemHeight)
        .onGloballyPositioned { coords ->
            onPlaced(Span(coords.positionInParent().x, coords.size.width))
        }
        .clip(CircleShape)
        .selectable(
            selected = selected,
            interactionSource = interaction,
            indication = null,
            role = Role.Tab,
            onClick = { bump++; onClick() },
        )
        .then(
            if (stacked || selected) Modifier
            else Modifier.semantics(mergeDescendants = false) {
                // Inactive icon-only tabs have no visible text, so expose their name to
                // TalkBack explicitly.
                contentDescription = tab.label
            },
        )
        .padding(horizontal = contentPadH, vertical = 0.dp)
    val iconModifier = Modifier.graphicsLayer {
        scaleX = iconScale
        scaleY = iconScale
        rotationZ = turn.value
        // hop 1 lifts the icon 3.dp, so negative values from the bounce push it slightly down.
        translationY = -hop.value * 3.dp.toPx()
    }

    if (stacked) {
        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = tab.icon,
                // The tab's name comes from its label or from the semantics set above.
                contentDescription = null,
                modifier = iconModifier.size(22.dp),
                tint = tint,
            )
            // Single-line label under the icon, ellipsized when too long.
            Text(
                text = tab.label,
                color = tint,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    } else {
        Row(
            modifier = itemModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = iconModifier.size(24.dp),
                tint = tint,
            )
            // Icon-only by default; the selected tab reveals its label beside the icon.
            AnimatedVisibility(
                visible = selected,
                enter = expandHorizontally(
                    animationSpec = spring(dampingRatio = 0.80f, stiffness = 400f),
                ) + fadeIn(),
                exit = shrinkHorizontally(
                    animationSpec = spring(dampingRatio = 1.0f, stiffness = 1500f),
                ) + fadeOut(),
            ) {
                // The spacer sits inside the AnimatedVisibility, so the 8.dp gap collapses
                // together with the label.
                Row(verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = tab.label,
                        color = tint,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/** A tab's measured horizontal extent in the row: left edge in px and width in px. */
private data class Span(val left: Float, val width: Int)
