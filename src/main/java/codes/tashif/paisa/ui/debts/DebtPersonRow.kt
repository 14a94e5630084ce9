/*
 * Draws one tappable row in a grouped list of people and what they owe or are owed. The caller
 * passes the row's index and the group count, which groupPositionOf and groupShape turn into the
 * row's corner shape. A click plays a haptic tick, then runs the caller's onClick. The row shows
 * an initial avatar, the name, a status line from debtStatus, and the unsigned amount, tinted by
 * balanceColor.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.format.debtStatus
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.handCursor
import codes.tashif.paisa.ui.theme.spacing

@Composable
fun DebtPersonRow(
  entry: DebtPersonBalance,
  currency: String,
  index: Int,
  count: Int,
  selected: Boolean = false,
  onClick: () -> Unit,
) {
  // The click lambda is remembered, keyed on haptics and onClick, so the same instance is kept
  // across recompositions until either key changes.
  val haptics = rememberHaptics()
  Surface(
    modifier =
      Modifier.fillMaxWidth()
        .clickable(
          onClick =
            remember(haptics, onClick) {
              {
                // The haptic fires before the callback, so feedback comes even if onClick
                // navigates away.
                haptics.click()
                onClick()
              }
            },
        )
        .handCursor(),
    shape = groupShape(groupPositionOf(index, count)),
    color =
      if (selected) MaterialTheme.colorScheme.secondaryContainer
      else MaterialTheme.colorScheme.surfaceContainerLow,
  ) {
    Row(
      modifier =
        Modifier.padding(
          horizontal = MaterialTheme.spacing.medium,
          vertical = MaterialTheme.spacing.small + 2.dp,
        ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier =
          Modifier.size(44.dp).background(MaterialTheme.colorScheme.tertiaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // The avatar shows the name's first character in upper case; an empty name gives an empty
        // string, so the circle is blank rather than failing.
        Text(
          entry.person.name.take(1).uppercase(),
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold,
          color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
      }
      Spacer(Modifier.width(MaterialTheme.spacing.small))
      // Weight 1f gives the name column all leftover width, so a long name is cut with an ellipsis
      // and the amount stays at the right edge.
      Column(Modifier.weight(1f)) {
        Text(entry.person.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
          debtStatus(entry.balance),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      // The amount drops its sign, so a balance of -250 shows as 250; the direction comes only
      // from the status line and the colour, both computed from the signed balance.
      Text(
        formatMoney(currency, kotlin.math.abs(entry.balance)),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = balanceColor(entry.balance),
      )
    }
  }
}
