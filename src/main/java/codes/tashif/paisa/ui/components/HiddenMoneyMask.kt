package codes.tashif.paisa.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ui.format.formatMoneyAmount

/**
 * The replacement shown in place of a real amount when money amounts are hidden.
 * Not text: a few small soft shapes (pill / dot / blob) centred in a row. It uses the
 * caller's content colour and sizes itself from the local text style, so it drops into any
 * text slot without the caller wrapping it in a [Text].
 */
@Composable
fun HiddenMoneyMask(
    modifier: Modifier = Modifier,
    count: Int = 6,
    size: Dp? = null,
    gap: Dp? = null,
    // Defaults to the ambient content colour; an explicit null falls back to the theme's
    // onSurface colour.
    baseColor: Color? = LocalContentColor.current,
) {
    val density = LocalDensity.current
    // Clamped in dp: a 16sp style gives 8.8dp shapes, and the default gap is then about 3.96dp.
    val resolvedSize = size ?: (LocalTextStyle.current.fontSize.value * 0.55f).coerceIn(6f, 14f).dp
    val resolvedGap = gap ?: (resolvedSize.value * 0.45f).dp
    val dot = baseColor ?: MaterialTheme.colorScheme.onSurface
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(resolvedGap),
    ) {
        // A count of zero or less draws nothing, leaving an empty Row.
        repeat(count) { i ->
            // A varied width per shape so it doesn't read as a tidy pattern.
            val width = resolvedSize * when (i % 4) {
                // Widths cycle every four and shapes every eight, so the combined pattern repeats
                // every eight shapes.
                0 -> 1f
                1 -> 0.85f
                2 -> 1.1f
                else -> 0.92f
            }
            // And a varied shape too, so the eye doesn't settle into a repeating rhythm.
            Box(
                modifier = Modifier
                    .size(width)
                    .clip(maskShape(i))
                    .background(dot.copy(alpha = MASK_ALPHA[i % MASK_ALPHA.size])),
            )
        }
    }
}

// Per-shape opacity, cycling over eight shapes rather than the four widths.
private val MASK_ALPHA = floatArrayOf(0.95f, 0.48f, 0.78f, 0.38f, 0.88f, 0.55f, 0.70f, 0.42f)

/** A cycle of varied corner treatments. */
private fun maskShape(i: Int): Shape = when (i % 8) {
    // The modulus matches MASK_ALPHA's eight entries, so each shape keeps the same opacity on
    // every cycle.
    0 -> CircleShape
    1 -> RoundedCornerShape(topStart = 10.dp, topEnd = 3.dp, bottomEnd = 10.dp, bottomStart = 3.dp)
    2 -> RoundedCornerShape(3.dp)
    3 -> RoundedCornerShape(topStart = 2.dp, topEnd = 10.dp, bottomEnd = 2.dp, bottomStart = 10.dp)
    4 -> RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = 3.dp, bottomStart = 3.dp)
    5 -> RoundedCornerShape(topStart = 3.dp, topEnd = 12.dp, bottomEnd = 3.dp, bottomStart = 12.dp)
    // This is a percentage, not dp, so it stays a pill or circle at any width.
    6 -> RoundedCornerShape(50)
    else -> RoundedCornerShape(topStart = 12.dp, topEnd = 2.dp, bottomEnd = 12.dp, bottomStart = 2.dp)
}

/**
 * Renders a money value that collapses to a [HiddenMoneyMask] while hidden.
 * When [animated] is on, value changes roll between amounts and hide↔show transitions
 * take a short fade-and-scale.
 */
@Composable
fun MoneyText(
    currency: String,
    amount: Double,
    hidden: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    prefix: String = "",
    maskCount: Int = 6,
    animated: Boolean = false,
) {
    // The animated branch renders its content through this path with animated = false, so the
    // recursion stops after one level.
    if (!animated) {
        if (hidden) {
            // Here the size is clamped in pixels before converting to dp. A 16sp style at density
            // 2 gives 32px × 0.42 = 13.44px, which is 6.72dp.
            HiddenMoneyMask(
                modifier = modifier,
                count = maskCount,
                size = with(LocalDensity.current) { (style.fontSize.toPx() * 0.42f).coerceIn(8f, 28f).toDp() },
                baseColor = color.takeOrElse { LocalContentColor.current },
            )
        } else {
            // The prefix is joined as plain text ahead of the formatted amount.
            Text(
                text = prefix + formatMoneyAmount(currency, amount),
                modifier = modifier,
                style = style,
                color = color,
                fontWeight = fontWeight,
            )
        }
    } else {
        // A value change while shown rolls vertically, up or down by direction of change.
        // Hide↔show instead fades and scales the whole line in/out.
        AnimatedContent(
            targetState = if (hidden) {
                // Every hidden state compares equal, so amount changes while hidden never trigger
                // a transition. The 0.0 never sets a roll direction, because any hidden↔shown
                // change counts as a visibility flip.
                RolledAmount(text = null, amount = 0.0)
            } else {
                // Text is part of equality, so a change of currency or prefix at an equal amount
                // still animates. Because of the >= test, it rolls as an increase.
                RolledAmount(text = prefix + formatMoneyAmount(currency, amount), amount = amount)
            },
            modifier = modifier,
            transitionSpec = {
                val direction = targetState.amount >= initialState.amount
                val visibilityFlip = (targetState.text == null) != (initialState.text == null)
                (if (visibilityFlip) {
                    (fadeIn(tween(180)) + scaleIn(spring(dampingRatio = 0.78f, stiffness = 380f), initialScale = 0.92f)) togetherWith
                        (fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 0.95f))
                } else {
                    (slideInVertically(spring(dampingRatio = 0.58f, stiffness = 430f)) { if (direction) it / 2 else -it / 2 } +
                        scaleIn(spring(dampingRatio = 0.62f, stiffness = 430f), initialScale = 0.92f) +
                        fadeIn(tween(85))) togetherWith
                        (slideOutVertically(spring(dampingRatio = 0.78f, stiffness = 520f)) { if (direction) -it / 2 else it / 2 } +
                            scaleOut(tween(120), targetScale = 0.96f) +
                            fadeOut(tween(75)))
                }).using(SizeTransform(clip = false))
            },
            contentAlignment = Alignment.CenterStart,
            label = "money",
        ) { target ->
            if (target.text != null) {
                // Each line shows its own stored text, so an outgoing line keeps what it showed.
                Text(
                    text = target.text,
                    modifier = Modifier,
                    style = style,
                    color = color,
                    fontWeight = fontWeight,
                )
            } else {
                MoneyText(
                    currency = currency,
                    amount = target.amount,
                    hidden = true,
                    modifier = Modifier,
                    style = style,
                    color = color,
                    fontWeight = fontWeight,
                    prefix = prefix,
                    maskCount = maskCount,
                    animated = false,
                )
            }
        }
    }
}

/**
 * What one line renders, carrying [amount] for roll direction; a null [text] means hidden.
 */
private data class RolledAmount(val text: String?, val amount: Double)
