/*
 * Draws the SMS import status card: a leading icon or spinner, a title and subtitle, an optional
 * progress bar and a row of result counters. The card is stateless and redraws entirely from
 * `supported`, `allowed`, the `SmsScanProgress` snapshot and the last scan timestamp passed in.
 * The title and subtitle are chosen by `when` chains in which an unsupported platform outranks a
 * running scan. The progress bar and counter row appear only for certain states. `StatPill` is the
 * private helper that draws each counter with the caller's tint.
 */
package codes.tashif.paisa.ui.sms

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.sms.SmsScanProgress
import codes.tashif.paisa.ui.theme.spacing

/** Status hero for SMS import. Adapts to idle, running and completed states. */
@Composable
fun SmsStatusCard(supported: Boolean, allowed: Boolean, scan: SmsScanProgress, lastSmsScanAt: Long?) {
  // True when any counter is nonzero, so the counter row stays visible after a scan ends. For
  // example, saved=0, processed=0, duplicates=2 still gives true. `processed` is tested here but
  // has no pill of its own.
  val hasResults = scan.saved > 0 || scan.processed > 0 || scan.duplicates > 0 || scan.unrecognized > 0
  Surface(
    modifier = Modifier.fillMaxWidth(),
    color = MaterialTheme.colorScheme.primaryContainer,
    shape = RoundedCornerShape(topStart = 32.dp, topEnd = 28.dp, bottomEnd = 28.dp, bottomStart = 28.dp),
  ) {
    Column(modifier = Modifier.padding(MaterialTheme.spacing.large)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
          // Both branches fill the same 48dp box, so the text beside it does not shift when a scan
          // starts or stops.
          if (scan.isRunning) {
            LoadingIndicator(
              modifier = Modifier.size(48.dp),
              color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
          } else {
            Surface(
              modifier = Modifier.size(48.dp),
              shape = RoundedCornerShape(topStart = 18.dp, topEnd = 8.dp, bottomEnd = 18.dp, bottomStart = 8.dp),
              color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.12f),
            ) {
              Box(contentAlignment = Alignment.Center) {
                Icon(
                  Icons.Rounded.Sms,
                  contentDescription = null,
                  tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
              }
            }
          }
        }
        Spacer(Modifier.width(MaterialTheme.spacing.medium))
        Column(modifier = Modifier.weight(1f)) {
          Text(
            when {
              !supported -> "SMS import isn't available here"
              scan.isRunning -> "Scanning your inbox"
              allowed -> "Watching for bank SMS"
              else -> "SMS import is off"
            },
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
          )
          Text(
            when {
              !supported -> "SMS import needs the Android app. Browsers can't read text messages."
              // Shows a count only once `total` is known. For example, processed=40 and total=120
              // gives "40 of 120 messages". A running scan with total=0 falls through to the
              // counting text.
              scan.isRunning && scan.total > 0 -> "${scan.processed} of ${scan.total} messages"
              scan.isRunning -> "Counting messages…"
              // A stored timestamp of 0 or less is treated like null and falls back to the privacy
              // line. Only a positive value is formatted as the last scan time.
              lastSmsScanAt != null -> lastSmsScanAt.takeIf { it > 0L }
                ?.let { "Last scan ${formatDate(it, "d MMM, h:mm a")}" }
                ?: "Paisa reads messages on this phone. No server sees them."
              else -> "Paisa reads messages on this phone. No server sees them."
            },
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      if (scan.isRunning) {
        Spacer(Modifier.height(MaterialTheme.spacing.medium))
        if (scan.total > 0) {
          // The progress is passed as a lambda, and keying `remember` on `scan` rebuilds it
          // whenever a new snapshot arrives. For example, 30 of 120 gives 0.25. The enclosing
          // `total > 0` check prevents a float division by zero, which would produce NaN or
          // infinity.
          val progress = remember(scan) { { scan.processed.toFloat() / scan.total } }
          LinearWavyProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            trackColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.16f),
          )
        } else {
          // With no total yet, the indeterminate form of the wavy indicator is used instead of a
          // fraction.
          LinearWavyProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            trackColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.16f),
          )
        }
      }
      // Counts are shown only while a scan runs or once a scan has produced data.
      if (supported && (hasResults || scan.isRunning)) {
        Spacer(Modifier.height(MaterialTheme.spacing.medium))
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The three pills share weight 1f, so they split the row width equally whatever their
          // numbers are.
          StatPill(
            label = "Saved",
            value = scan.saved,
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(1f),
          )
          StatPill(
            label = "Duplicates",
            value = scan.duplicates,
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(1f),
          )
          StatPill(
            label = "Not matched",
            value = scan.unrecognized,
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(1f),
          )
        }
      }
    }
  }
}

/**
 * Draws a single counter as a rounded tile with the number above its label. Both the text and the
 * background derive from `tint`: the background is 10% alpha and the label is 75% alpha.
 */
@Composable
private fun StatPill(label: String, value: Int, tint: Color, modifier: Modifier) {
  Surface(
    modifier = modifier,
    shape = RoundedCornerShape(16.dp),
    color = tint.copy(alpha = 0.1f),
  ) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
      Text(
        text = value.toString(),
        color = tint,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
      )
      // Limiting the label to one line keeps the equal-width pills from growing to uneven heights
      // when a label is too long to fit.
      Text(
        text = label,
        color = tint.copy(alpha = 0.75f),
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
      )
    }
  }
}
