/*
 * Shows the home-screen credit card summary: combined debt against combined limit, with a usage
 * dial and, when there is more than one card, a per-card breakdown that can be expanded.
 * CreditCardPanel works out the usage fraction and colour band from the summary and hands them to
 * UsageDial. It passes the remembered expanded flag to ExpandChip and to the AnimatedVisibility
 * around CardBreakdown. The balancesHidden flag goes to the amounts, the dial and the breakdown
 * rows.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.components.HiddenMoneyMask
import codes.tashif.paisa.ui.components.InfoTip
import codes.tashif.paisa.ui.components.MoneyText
import codes.tashif.paisa.ui.components.elasticCard
import codes.tashif.paisa.ui.components.expandArrowRotation
import codes.tashif.paisa.ui.components.springCollapse
import codes.tashif.paisa.ui.components.springExpand
import codes.tashif.paisa.ui.theme.ExpenseRed
import codes.tashif.paisa.ui.theme.IncomeGreen
import codes.tashif.paisa.ui.theme.spacing

/**
 * Colour for the middle usage band, from 30% up to but not including 70%.
 */
private val UsageAmber = Color(0xFFFFB74D)

/**
 * With no positive limit, the panel shows the total owed instead of the amount available, and it
 * leaves out the "owed of" line and the dial.
 */
@Composable
fun CreditCardPanel(summary: HomeSummary, balancesHidden: Boolean = false) {
    val debt = summary.creditCardDebt
    val limit = summary.creditCardLimit
    val hasLimit = limit > 0
    // The hasLimit check prevents division by zero. The result is clamped into 0..1: debt 1500 on
    // limit 5000 gives 0.30, and debt 6000 on limit 5000 gives 1.2, which is clamped to 1.
    val fraction = if (hasLimit) (debt / limit).toFloat().coerceIn(0f, 1f) else 0f
    // Bands use strict less-than, so exactly 0.30 is amber and exactly 0.70 is red.
    val usageColor = when {
        fraction < 0.30f -> IncomeGreen
        fraction < 0.70f -> UsageAmber
        else -> ExpenseRed
    }

    // Only an expandable row when there are multiple cards to break down.
    val hasBreakdown = summary.creditCards.size > 1
    // Starts collapsed and is kept only while the panel stays in the composition.
    var expanded by remember { mutableStateOf(false) }
    val onSurface = MaterialTheme.colorScheme.onSurface

    // The click handler is attached only when there is a breakdown, so a single-card panel does
    // not respond to taps. Modifier.then(Modifier) adds nothing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .elasticCard()
            .then(if (hasBreakdown) Modifier.clickable { expanded = !expanded } else Modifier),
        shape = OverviewShapes.heroAlone,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(MaterialTheme.spacing.medium)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Credit cards", color = onSurface.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        InfoTip(
                            title = "Credit usage",
                            text = "Available is your combined limit minus what you owe on every card. " +
                                "The dial shows how much of the limit is in use. Keeping it under about " +
                                "30% is usually better for your credit score.",
                            tint = onSurface.copy(alpha = 0.6f),
                        )
                        // The chip is only a visual cue; the tap is handled by the whole Surface.
                        if (hasBreakdown) {
                            Spacer(Modifier.width(4.dp))
                            ExpandChip(expanded = expanded, tint = onSurface)
                        }
                    }
                    // With a limit, this shows the available amount, limit minus debt, floored at
                    // zero: 5000 minus 6000 shows 0, not -1000. Without a limit it shows the debt,
                    // which matches the caption below.
                    MoneyText(
                        currency = summary.currency,
                        amount = if (hasLimit) (limit - debt).coerceAtLeast(0.0) else debt,
                        hidden = balancesHidden,
                        style = MaterialTheme.typography.titleLarge,
                        color = onSurface,
                        fontWeight = FontWeight.Bold,
                        maskCount = 6,
                        animated = true,
                    )
                    Text(
                        if (hasLimit) "available to spend" else "owed across your cards",
                        color = onSurface.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The debt and limit are shown separately here so the amount owed stays
                    // visible even when the headline is floored at zero.
                    if (hasLimit) {
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MoneyText(
                                summary.currency, debt, balancesHidden,
                                style = MaterialTheme.typography.labelMedium,
                                color = onSurface.copy(alpha = 0.85f),
                                fontWeight = FontWeight.SemiBold,
                                maskCount = 4,
                            )
                            Text(
                                " owed of ", color = onSurface.copy(alpha = 0.65f),
                                style = MaterialTheme.typography.labelMedium,
                            )
                            MoneyText(
                                summary.currency, limit, balancesHidden,
                                style = MaterialTheme.typography.labelMedium,
                                color = onSurface.copy(alpha = 0.85f),
                                fontWeight = FontWeight.SemiBold,
                                maskCount = 4,
                            )
                        }
                    }
                }
                if (hasLimit) {
                    Spacer(Modifier.width(MaterialTheme.spacing.small))
                    // The track is the onSurface colour at 10% alpha, drawn under the coloured
                    // arc.
                    UsageDial(fraction, usageColor, onSurface.copy(alpha = 0.10f), hidden = balancesHidden)
                }
            }

            if (hasBreakdown) {
                // The enter and exit transitions come from the shared spring helpers, so this
                // expansion matches other expandable rows.
                AnimatedVisibility(visible = expanded, enter = springExpand(), exit = springCollapse()) {
                    CardBreakdown(summary.creditCards, summary.currency, balancesHidden, onSurface)
                }
            }
        }
    }
}

/**
 * When hidden, the arc animates to zero so its length cannot reveal usage, and the percentage is
 * replaced by a mask. The label truncates: a fraction of 0.299 shows as 29%.
 */
@Composable
private fun UsageDial(fraction: Float, color: Color, track: Color, hidden: Boolean) {
    val sweep by animateFloatAsState(if (hidden) 0f else fraction, label = "credit dial")
    Box(Modifier.size(84.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(84.dp)) {
            val stroke = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round)
            // The arc is inset by half the stroke width so the thick stroke stays inside the
            // canvas. The arc size shrinks by one full stroke width for the same reason.
            val pad = stroke.width / 2
            val arcSize = Size(size.width - stroke.width, size.height - stroke.width)
            // Angles run clockwise from three o'clock, so starting at 135° and sweeping 270° draws
            // a ring with a 90° gap at the bottom. This full-length arc is the background track.
            drawArc(track, 135f, 270f, false, Offset(pad, pad), arcSize, style = stroke)
            // The filled arc is a share of the same 270°, so a sweep of 0.5 draws 135°. It is
            // skipped at zero so nothing is drawn over the track.
            if (sweep > 0f) {
                drawArc(color, 135f, 270f * sweep, false, Offset(pad, pad), arcSize, style = stroke)
            }
        }
        // The colour of the percentage text matches the arc's usage band.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (hidden) {
                HiddenMoneyMask(count = 3, size = 7.dp)
            } else {
                Text(
                    "${(fraction * 100).toInt()}%", color = color, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                "used", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The content description changes with state, so accessibility services announce whether tapping
 * will show or hide the breakdown.
 */
@Composable
fun ExpandChip(expanded: Boolean, tint: Color) {
    Surface(
        modifier = Modifier.size(30.dp),
        shape = RoundedCornerShape(10.dp),
        color = tint.copy(alpha = 0.08f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Rounded.ExpandMore,
                contentDescription = if (expanded) "Hide breakdown" else "Show breakdown",
                modifier = Modifier
                    .size(18.dp)
                    .rotate(expandArrowRotation(expanded)),
                tint = tint.copy(alpha = 0.9f),
            )
        }
    }
}

/**
 * CardBreakdown shows one BreakdownRow per card, in list order, on a faint tinted surface under
 * the main row.
 */
@Composable
private fun CardBreakdown(
    cards: List<Account>,
    currency: String,
    hidden: Boolean,
    tint: Color,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MaterialTheme.spacing.smaller),
        shape = OverviewShapes.breakdown,
        color = tint.copy(alpha = 0.06f),
    ) {
        Column(
            Modifier.padding(
                horizontal = MaterialTheme.spacing.small,
                vertical = MaterialTheme.spacing.smaller,
            )
        ) {
            // The label uses the bank name, or else the account name, followed by the last four
            // digits after two bullets. Any null parts are dropped before the parts are joined
            // with a space, e.g. "Bank ••1234", or just "Bank" without digits.
            cards.forEach { card ->
                val label = listOfNotNull(
                    card.bankName ?: card.name,
                    card.accountLast4?.let { "••$it" },
                ).joinToString(" ")
                // The balance is negated and floored at zero: a balance of -1200 shows 1200, while
                // a positive balance shows 0.
                BreakdownRow(label, currency, (-card.currentBalance).coerceAtLeast(0.0), hidden, tint)
            }
        }
    }
}
