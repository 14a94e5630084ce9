/*
 * Compose pieces for voice notes in quick add: a live recording panel, a tile for a saved clip, a
 * quoted transcript card and a minutes:seconds formatter. The panel reads the recorder's levels
 * and elapsedMs on each composition. It passes the levels to a scrolling bar waveform and derives
 * the timer text and a two-minute countdown from elapsedMs. Its discard and done buttons only
 * invoke the callbacks they are given. Saved clips are drawn from their precomputed bars and
 * duration through the same bar-drawing math and the shared clock formatter.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.platform.handCursor
import codes.tashif.paisa.ui.theme.spacing

/** Recording-mode panel: live waveform, discard button, pulsing dot with timer, and a done button
 *  on a blob that swells with the input level. */
@Composable
fun VoiceRecordingPanel(recorder: VoiceRecorder, onDiscard: () -> Unit, onDone: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // Springy swell tracking the latest sample drives a cookie blob behind the done button that
    // turns and grows as you speak louder.
    val swell by animateFloatAsState(
        targetValue = 1f + (recorder.levels.lastOrNull() ?: 0f) * 0.45f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "voice swell",
    )
    // One infinite transition drives both the blob rotation and the dot pulse, so they share a
    // single running clock.
    val spin = rememberInfiniteTransition(label = "recording")
    // Restart jumps from 360 back to 0, which is the same angle, so the blob turns one full circle
    // every 9 seconds with no visible seam.
    val rotate by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(9000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "turn",
    )
    // "Recording is live" signal: a dot that pulses in opacity.
    val blink by spin.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(animation = tween(700), repeatMode = RepeatMode.Reverse),
        label = "blink",
    )
    // Time left against a 120,000 ms cap, clamped at zero if elapsed overshoots. For example,
    // elapsed 110,500 gives remaining 9,500, and the timer reads "1:50 · 9s left" in the error
    // color.
    val remaining = (120_000L - recorder.elapsedMs).coerceAtLeast(0L)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The waveform carries the "Recording" description, since the bars themselves convey
        // nothing to a screen reader.
        LiveWaveform(
            levels = recorder.levels,
            color = colorScheme.primary,
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .padding(horizontal = MaterialTheme.spacing.small)
                .semantics { contentDescription = "Recording" },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDiscard, modifier = Modifier.handCursor()) {
                Icon(paisaMaterialSymbol(PaisaIcons.voiceDelete), contentDescription = "Discard recording")
            }
            // Because blink is read inside the graphicsLayer block, each pulse frame updates the
            // layer's alpha instead of recomposing the Row.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .graphicsLayer { alpha = blink }
                    .background(colorScheme.error, CircleShape)
            )
            Spacer(Modifier.width(MaterialTheme.spacing.smaller))
            // The live region makes accessibility services announce timer changes politely, and
            // tabular digits keep the text from jittering as numbers change.
            Text(
                clock(recorder.elapsedMs) + if (remaining <= 15_000) " · ${remaining / 1000}s left" else "",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.titleSmall.copy(fontFeatureSettings = "tnum"),
                fontWeight = FontWeight.SemiBold,
                color = if (remaining <= 15_000) colorScheme.error else colorScheme.onSurface,
            )
            // The weighted spacer takes all leftover width, which pushes the done button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The blob's scale runs from 1.0 at silence to 1.45 at level 1, so the 56dp cookie
            // grows to about 81dp visually. Layer scaling does not change layout size, so the row
            // height stays fixed.
            Box(modifier = Modifier.size(76.dp), contentAlignment = Alignment.Center) {
                // graphicsLayer comes before clip, so the cookie outline is scaled and rotated
                // together with its fill.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .graphicsLayer { scaleX = swell; scaleY = swell; rotationZ = rotate }
                        .clip(MaterialShapes.Cookie9Sided.toShape())
                        .background(colorScheme.primaryContainer)
                )
                // As the later child of the Box, the button draws on top of the swelling blob and
                // stays a fixed 48dp.
                FilledIconButton(
                    onClick = onDone,
                    modifier = Modifier.size(48.dp).handCursor(),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = colorScheme.primary,
                        contentColor = colorScheme.onPrimary,
                    ),
                ) {
                    Icon(
                        paisaMaterialSymbol(PaisaIcons.voiceCheck),
                        contentDescription = "Finish voice note",
                    )
                }
            }
        }
    }
}

/** Scrolling bar waveform of live input levels (0..1), newest bar at the right edge. */
@Composable
private fun LiveWaveform(levels: List<Float>, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val barWidth = 4.dp.toPx()
        val gap = 3.dp.toPx()
        // Number of bar slots that fit the width, at least 1 so the alpha ramp never divides by
        // zero. For example, 700px wide at 1x density with a 4+3px pitch gives 100 slots.
        val count = (size.width / (barWidth + gap)).toInt().coerceAtLeast(1)
        // Only the newest samples that fit are drawn; missing ones on the left are minimum-height bars.
        val shown = levels.takeLast(count)
        // Left padding in slots when there are fewer samples than slots. With 30 levels and 100
        // slots the offset is 70, so slots 0–69 get sample 0 and draw as minimum bars.
        val offset = count - shown.size
        val centerY = size.height / 2f
        repeat(count) { i ->
            val sample = shown.getOrNull(i - offset) ?: 0f
            // Height is at least barWidth, so silent bars appear as dots. It reaches full height
            // at sample 1 and is capped there for larger samples.
            val h = (barWidth + sample * (size.height - barWidth)).coerceAtMost(size.height)
            // The alpha ramps linearly from 0.25 + 0.75/count at the leftmost bar to exactly 1.0
            // at the newest bar, multiplied by the color's own alpha.
            drawRoundRect(
                // oldest bars fade out toward the leading edge so the scroll doesn't read as a hard cut
                color = color.copy(alpha = color.alpha * (0.25f + 0.75f * (i + 1f) / count)),
                topLeft = Offset(x = i * (barWidth + gap), y = centerY - h / 2f),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/** A saved voice clip: mic glyph, static waveform, duration, remove button. */
@Composable
fun VoiceTile(clip: VoiceClip, onRemove: () -> Unit) {
    // The compact pill for an attached clip; only the remove button is interactive.
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mic glyph is decorative, so it has a null description; the remove button carries
            // the spoken label.
            Icon(Icons.Rounded.Mic, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(MaterialTheme.spacing.smaller))
            StaticWaveform(bars = clip.bars, width = 72.dp)
            Spacer(Modifier.width(MaterialTheme.spacing.smaller))
            Text(clock(clip.durationMs), style = MaterialTheme.typography.labelLarge)
            IconButton(onClick = onRemove, modifier = Modifier.size(36.dp)) {
                Icon(paisaMaterialSymbol(PaisaIcons.voiceRemove), contentDescription = "Remove voice note")
            }
        }
    }
}

/**
 * Draws fixed bar samples spread evenly across a fixed-size canvas. An empty list draws nothing
 * but still reserves the space.
 */
@Composable
fun StaticWaveform(bars: List<Float>, width: Dp, height: Dp = 20.dp) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.size(width, height)) {
        if (bars.isEmpty()) return@Canvas
        // Each bar gets an equal slot of the width. For example, 24 bars in 72px give 3px slots
        // and 1.8px bars, leaving 1.2px gaps.
        val slot = size.width / bars.size
        // The 1px floor keeps bars visible when there are more bars than pixels, although they
        // then overlap.
        val barWidth = (slot * 0.6f).coerceAtLeast(1f)
        val centerY = size.height / 2f
        // This uses the same height rule as the live waveform, so a clip looks like a shrunken
        // copy of what was recorded.
        bars.forEachIndexed { i, sample ->
            val h = (barWidth + sample * (size.height - barWidth)).coerceAtMost(size.height)
            drawRoundRect(
                color = color,
                topLeft = Offset(x = i * slot, y = centerY - h / 2f),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/** Shows the transcript of a voice note in quotes. */
@Composable
fun TranscriptNote(transcript: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(modifier = Modifier.padding(MaterialTheme.spacing.medium), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Rounded.Mic,
                contentDescription = "Heard in your voice note",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(MaterialTheme.spacing.small))
            // Long transcripts are cut after four lines, using Text's default clipping overflow.
            Text(
                "\"$transcript\"",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 4,
            )
        }
    }
}

/**
 * Formats a duration as m:ss, truncating partial seconds; minutes are not wrapped into hours. For
 * example, 125,999 ms gives total 125, which reads as "2:05".
 */
fun clock(ms: Long): String {
    val total = ms / 1000
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
