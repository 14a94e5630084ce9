/*
 * Renders the waiting panel shown while attached input is being read. It shows a heading chosen
 * from the state's note, voice and files, and a seconds counter. Below those sit an animated
 * cluster of shapes, previews of each input, and a Cancel button. AiReadingPanel reads
 * AiAddUiState and owns only the elapsed-seconds counter, which starts at zero each time the panel
 * enters composition. ShapeCluster runs three endless float animations from one transition, and
 * wave turns the shared drift phase into sine offsets so each Blob bobs at a different point of
 * the same 6-second cycle. isImage chooses both the heading wording and each file chip's icon.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * True when the lowercased name ends in one of the listed extensions, so "SCAN.JPG" counts, or
 * when the MIME type begins with "image/". A null mimeType makes the comparison with true fail, so
 * an unknown-type ".pdf" file is not an image.
 */
internal fun AttachedFile.isImage(): Boolean {
    val lower = name.lowercase()
    return listOf(".jpg", ".jpeg", ".png", ".webp", ".heic").any(lower::endsWith) ||
        source.mimeType?.startsWith("image/") == true
}

/**
 * Shown in the sheet while the input is being read. The heading follows what
 * was attached, and an elapsed timer stands in for progress.
 */
@Composable
internal fun AiReadingPanel(
    state: AiAddUiState,
    onCancel: () -> Unit,
) {
    // Held by remember, so the count survives recomposition but restarts at zero if the panel
    // leaves composition and comes back.
    var seconds by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once per entry into composition. The effect's coroutine is
    // cancelled when the panel leaves, and the cancellable delay ends the otherwise endless loop
    // there.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            seconds += 1
        }
    }

    // Only name what was actually attached.
    val images = state.files.count { it.isImage() }
    // Branches are tried in order. A voice note with one image gives "Reading your image…" because
    // the first branch needs no files. Two files give "Reading 2 files…" whether or not they are
    // images. No voice and no files falls through to the note wording.
    val title = when {
        state.voice != null && state.files.isEmpty() -> "Listening to your voice note…"
        state.files.size > 1 -> "Reading ${state.files.size} files…"
        state.files.size == 1 && images == 1 -> "Reading your image…"
        state.files.size == 1 -> "Reading your file…"
        else -> "Reading your note…"
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The polite live region lets accessibility services announce the heading whenever it
        // changes, for example when the file count changes.
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .padding(top = MaterialTheme.spacing.small)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
        Spacer(Modifier.height(MaterialTheme.spacing.smaller))
        Text(
            text = "Finding amounts, dates, merchants and accounts. You'll check every draft before it's saved.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Placed between the intro text and the timer; align works here because this call sits
        // inside the Column's scope.
        ShapeCluster(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = MaterialTheme.spacing.larger),
        )
        // The clock stays blank for the first seconds and explains a long wait later on.
        Text(
            text = when {
                // Traced by value: 0–2 seconds shows a single space, 3–24 shows for example "12s",
                // and 25 or more adds the hint, as in "30s · big files and slow models can take a
                // minute".
                seconds < 3 -> " "
                seconds < 25 -> "${seconds}s"
                else -> "${seconds}s · big files and slow models can take a minute"
            },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(MaterialTheme.spacing.medium))

        // Show the attached inputs so it is clear what is being read.
        if (state.note.isNotBlank()) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.padding(MaterialTheme.spacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.Notes,
                        contentDescription = "Your note",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(MaterialTheme.spacing.small))
                    Text(
                        text = state.note.trim(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(MaterialTheme.spacing.small))
        }
        // Shown only when a voice clip is present: its bars at a fixed 96dp width next to its
        // duration formatted by clock.
        state.voice?.let { voice ->
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StaticWaveform(bars = voice.bars, width = 96.dp)
                    Spacer(Modifier.width(MaterialTheme.spacing.smaller))
                    Text(
                        text = clock(voice.durationMs),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Spacer(Modifier.height(MaterialTheme.spacing.small))
        }
        // FlowRow wraps chips onto new lines when they exceed the panel width, with the same
        // smaller spacing both ways.
        if (state.files.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
            ) {
                state.files.forEach { file ->
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Uses the same isImage test as the heading, so an image chip and
                            // "Reading your image…" always agree.
                            Icon(
                                imageVector = if (file.isImage()) {
                                    Icons.Rounded.Image
                                } else {
                                    Icons.Rounded.Description
                                },
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(MaterialTheme.spacing.smaller))
                            // Capped at 160dp on one line, so a long name is cut with an ellipsis
                            // instead of stretching one chip across the row.
                            Text(
                                text = file.name,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = 160.dp),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(MaterialTheme.spacing.small))
        }
        Spacer(Modifier.height(MaterialTheme.spacing.smaller))

        // Only forwards to onCancel. The panel keeps its own timer until the caller removes it
        // from composition.
        OutlinedButton(
            onClick = onCancel,
            shape = MaterialTheme.shapes.extraLarge,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            Text("Cancel", style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(MaterialTheme.spacing.smaller))
        Text(
            text = "You can close this sheet. Paisa keeps reading and has the drafts ready when you open it again.",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Expressive shapes turning and drifting at different rates.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ShapeCluster(modifier: Modifier = Modifier) {
    // One transition drives all three animations, so they start together and stay in step across
    // recompositions.
    val transition = rememberInfiniteTransition(label = "reading shapes")
    // The cookie turns 0→360 over 22 seconds, while counter turns 360→0 over 16 seconds, so the
    // two shapes spin opposite ways at different speeds.
    val cookie = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = spin(22_000),
        label = "cookie",
    )
    val counter = transition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = spin(16_000),
        label = "sunny",
    )
    // Drift is a 0→1 phase repeating every 6 seconds. Because wave multiplies it by 2π, the
    // restart from 1 back to 0 lands on the same sine value and shows no jump.
    val drift = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = spin(6_000),
        label = "drift",
    )
    val scheme = MaterialTheme.colorScheme

    // TopStart makes every Blob's x and y measured from the top-left of the 260×250 box. The
    // largest extents fit: the cookie reaches 112+140=252dp across, and the oval 150+96+3=249dp
    // down.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier.size(width = 260.dp, height = 250.dp),
    ) {
        Blob(
            shape = MaterialShapes.Cookie4Sided.toShape(),
            color = scheme.primary,
            size = 140.dp,
            x = 112.dp,
            y = 4.dp,
            rotation = cookie.value,
            dy = wave(drift.value, 0f, 4f),
        )
        // Rotation is fixed at 0 because turning a circle would show no change.
        Blob(
            shape = MaterialShapes.Circle.toShape(),
            color = scheme.primaryContainer,
            size = 66.dp,
            x = 64.dp,
            y = 22.dp,
            rotation = 0f,
            dy = wave(drift.value, 0.25f, 6f),
        )
        Blob(
            shape = MaterialShapes.Sunny.toShape(),
            color = scheme.secondary,
            size = 104.dp,
            x = 14.dp,
            y = 92.dp,
            rotation = counter.value,
            dy = wave(drift.value, 0.5f, 5f),
        )
        // Width is 0.6×96=57.6dp against a 96dp height, making an oval. It is tilted 35° and rocks
        // ±10° in time with its 3dp bob, since both use the 0.75 offset.
        Blob(
            shape = CircleShape,
            color = scheme.primaryContainer,
            size = 96.dp,
            x = 112.dp,
            y = 150.dp,
            rotation = 35f + wave(drift.value, 0.75f, 10f),
            dy = wave(drift.value, 0.75f, 3f),
            widthFraction = 0.6f,
        )
    }
}

/**
 * Linear easing keeps the turning speed even. infiniteRepeatable restarts by default, and the
 * 360→0 wrap is invisible because both angles look the same.
 */
private fun spin(durationMillis: Int): InfiniteRepeatableSpec<Float> =
    infiniteRepeatable(animation = tween(durationMillis, easing = LinearEasing))

/**
 * Example: phase 0 with offset 0.25 and amplitude 6 gives sin(π/2)×6 = 6. Offsets of 0, 0.25, 0.5
 * and 0.75 put the four blobs' peaks a quarter cycle, 1.5 seconds, apart.
 */
private fun wave(phase: Float, offset: Float, amplitude: Float): Float =
    sin((phase + offset) * 2f * PI.toFloat()) * amplitude

@Composable
private fun Blob(
    shape: Shape,
    color: Color,
    size: Dp,
    x: Dp,
    y: Dp,
    rotation: Float,
    dy: Float,
    widthFraction: Float = 1f,
) {
    // The order matters. Offset places the box, adding dy as dp so it bobs vertically.
    // graphicsLayer rotates everything drawn after it about the box's center. Clip comes before
    // background so the colour fills only the shape and turns with it.
    Box(
        modifier = Modifier
            .offset(x, y + dy.dp)
            .size(width = size * widthFraction, height = size)
            .graphicsLayer { rotationZ = rotation }
            .clip(shape)
            .background(color),
    )
}
