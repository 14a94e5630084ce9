/*
 * Draws the analytics ranking as a column of clickable rows, one for each RankItem. Each RankRow
 * gets a colour triple from rankTone and a leading mark from RankAvatar, which falls back to
 * GroupAvatar for a letter. The row then shows the label, an optional subtitle, the formatted
 * amount and a rounded percentage. Below these it draws a share bar tinted by the item's colour,
 * the tone colour or the primary colour. A tap plays a haptic click and then reports the item's
 * group through the single callback that RankList receives.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.CategoryBadge
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** The rank rows, one per item, stacked in a column. */
@Composable
fun RankList(
    ranks: List<RankItem>,
    currency: String,
    onClick: (AnalyticsGroup) -> Unit,
) = Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(2.dp),
) {
    // Rows follow the list's order, and an empty list leaves an empty column. Each lambda captures
    // its own item, so the shared callback receives the group of the row that was tapped.
    ranks.forEach { item ->
        RankRow(rank = item, currency = currency, onClick = { onClick(item.group) })
    }
}

/**
 * One rank row: a leading avatar (the linked category's own badge when there is one,
 * otherwise a tone-coloured icon or a letter), the name, the amount and share,
 * then a share-of-total bar.
 */
@Composable
fun RankRow(
    rank: RankItem,
    currency: String,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The first two colours fill and mark the icon avatar. The third tints the bar only for icon
    // rows that have no colour of their own.
    val (tonal, onTonal, bar) = rankTone(rank.tone)
    // The linked category's colour tints the bar; otherwise icon rows keep the
    // tone-cycled colour and the rest use the primary colour.
    val tint = if (rank.color != Color.Unspecified) rank.color else if (rank.icon != null) bar else MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .clickable {
                // The haptic feedback fires before the callback, so it plays even if onClick
                // navigates away.
                haptics.click()
                onClick()
            }
            .padding(horizontal = 4.dp, vertical = 10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            ) {
            RankAvatar(rank = rank, container = tonal, content = onTonal, size = 40.dp)
            Spacer(Modifier.width(MaterialTheme.spacing.small))
            // The weight gives this column all the width left over, so the amount column keeps its
            // natural width and a long label ellipsizes instead of pushing it out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = rank.label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                rank.subtitle?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(MaterialTheme.spacing.smaller))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = formatMoney(currency, rank.amount).removeSuffix(".00"),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // share is a fraction of the total. For example, 0.237 becomes 23.7, which rounds
                // to "24%".
                Text(
                    text = "${(rank.share * 100).roundToInt()}%",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Share-of-total bar, drawn under the text block (indented past the avatar).
        Spacer(Modifier.height(8.dp))
        // The start inset equals the 40dp avatar plus the small spacer, so the track lines up
        // under the label column.
        Box(
            modifier = Modifier
                .padding(start = 40.dp + MaterialTheme.spacing.small)
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        ) {
            // The fill fraction is clamped to the range 0.02 to 1. A share of 0 still shows a 2%
            // sliver, 0.5 fills half the track, and any value above 1 fills it completely.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(rank.share.coerceIn(0.02f, 1f))
                    .clip(RoundedCornerShape(2.dp))
                    .background(tint),
            )
        }
    }
}

/**
 * Cycles through the primary, secondary and tertiary palettes by tone, returning the container,
 * on-container and accent colours in that order.
 */
@Composable
private fun rankTone(tone: Int): Triple<Color, Color, Color> {
    val scheme = MaterialTheme.colorScheme
    // Kotlin's remainder keeps the sign of the tone, so a negative tone such as -1 gives -1 and
    // falls to the tertiary branch.
    return when (tone % 3) {
        0 -> Triple(scheme.primaryContainer, scheme.onPrimaryContainer, scheme.primary)
        1 -> Triple(scheme.secondaryContainer, scheme.onSecondaryContainer, scheme.secondary)
        else -> Triple(scheme.tertiaryContainer, scheme.onTertiaryContainer, scheme.tertiary)
    }
}

/** A rank row's leading mark: the linked category's own badge, the tone icon, or a letter. */
@Composable
private fun RankAvatar(
    rank: RankItem,
    container: Color,
    content: Color,
    size: Dp,
) {
    // The checks run in order of precedence: a category icon name comes first, then a vector icon,
    // then a letter on a primary-tinted circle.
    when {
        // A linked category: its own icon and tint.
        rank.iconName != null ->
            CategoryBadge(iconName = rank.iconName, categoryName = rank.label, colorHex = rank.colorHex, size = size)
        rank.icon != null ->
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(container),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn at half the avatar's size and has no content description,
                // since the label text beside it already names the row.
                Icon(
                    imageVector = rank.icon,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = content,
                )
            }
        else -> GroupAvatar(label = rank.label, iconName = null, colorHex = null, accent = MaterialTheme.colorScheme.primary, size = size)
    }
}

/** The category badge when an icon name is given, otherwise the label's first letter on a faint accent circle. */
@Composable
fun GroupAvatar(
    label: String,
    iconName: String?,
    colorHex: String?,
    accent: Color,
    size: Dp,
) {
    // When an icon name is present, the category badge is used, and colorHex may be null.
    if (iconName != null) {
        CategoryBadge(iconName = iconName, categoryName = label, colorHex = colorHex, size = size)
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) of an empty label yields an empty string, so the circle is drawn without a
            // letter instead of failing.
            Text(
                text = label.take(1).uppercase(),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * A full-width text button that passes its click straight to onClick, with no haptic feedback
 * unlike the rank rows.
 */
@Composable
fun SeeAllButton(
    text: String,
    onClick: () -> Unit,
) = TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
    Text(text)
}
