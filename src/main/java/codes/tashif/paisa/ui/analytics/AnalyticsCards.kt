/*
 * Provides the shared building blocks for analytics screens: a titled card frame that hosts
 * caller-supplied chart content, a legend entry, and a compact headline-total card. Both card
 * shapes use the surfaceContainerLow container colour, so charts and totals look alike when placed
 * together. Each piece is stateless and draws only what it is given, and the optional parts (the
 * help tip and the trend line) are simply omitted when their arguments are null.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.InfoTip
import codes.tashif.paisa.ui.theme.spacing

/** A titled analytics card; [help] (title to text) adds a "what is this?" tip by the title. */
@Composable
fun ChartCard(
    title: String,
    subtitle: String,
    help: Pair<String, String>? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The frame always fills the available width, unlike MonthTotalCard, which takes its size from
    // the caller's modifier.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // The header row and the caller's content share this column, so the chart sits below the
        // title with the same small spacing as the other children.
        Column(Modifier.padding(MaterialTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes all the width left over, which pushes the help tip to
                // the row's end and lets long titles wrap instead of squeezing the tip.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The Pair is destructured into the tip's title and body; when help is null, no
                // tip is drawn.
                help?.let { (tipTitle, text) -> InfoTip(tipTitle, text) }
            }
            // The content runs in the card's ColumnScope, so the caller can use column modifiers
            // such as weight and align.
            content()
        }
    }
}

/** A small coloured dot with its series name. */
@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 10 dp dot is drawn with the series colour the caller passes, which is expected to
        // match the colour used in the chart.
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One headline total: caption, amount and an optional trend line. */
@Composable
fun MonthTotalCard(caption: String, amount: String, amountColor: Color, modifier: Modifier = Modifier, trendText: String? = null) {
    // No width is set here, so the caller sizes the card, for example with weight inside a Row of
    // totals.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // The padding is the small spacing plus 4 dp, which is tighter than ChartCard's medium
        // padding.
        Column(Modifier.padding(MaterialTheme.spacing.small + 4.dp)) {
            // The caption and amount each keep to one line with an ellipsis, so long text cannot
            // change the card's height.
            Text(caption, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(amount, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = amountColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The trend line is limited to one line but sets no ellipsis, so overflowing text is
            // cut off; a null trendText adds nothing.
            trendText?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
        }
    }
}
