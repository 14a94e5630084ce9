package codes.tashif.paisa.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import codes.tashif.paisa.ui.app.WindowWidth
import codes.tashif.paisa.ui.app.windowWidth
import codes.tashif.paisa.ui.platform.PlatformBackHandler

@Composable
fun sheetsAsDialogs(): Boolean = windowWidth() >= WindowWidth.EXPANDED

/**
 * A bottom sheet that turns into a width-constrained dialog on expanded windows.
 * Otherwise it is a Material 3 [ModalBottomSheet]. On expanded width it renders as a
 * centered [Dialog] with a minimum and maximum width, and its height is limited to 96%
 * of the window height.
 *
 * [onDismissRequest] is used by both paths; in the dialog path it is also handled on back.
 */
@Composable
fun AdaptiveSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    containerColor: Color = BottomSheetDefaults.ContainerColor,
    content: @Composable ColumnScope.() -> Unit,
) {
    // sheetState is used only by the bottom sheet; the dialog path ignores it.
    if (!sheetsAsDialogs()) {
        val actualContainerColor = when {
            // Only the bottom-sheet path swaps a black container for the theme's surfaceContainer;
            // the dialog path uses containerColor unchanged.
            containerColor == Color.Black -> MaterialTheme.colorScheme.surfaceContainer
            else -> containerColor
        }
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            sheetState = sheetState,
            containerColor = actualContainerColor,
            content = content,
        )
    } else {
        // containerSize is in pixels, so the 96% cap is computed in pixels and then converted; for
        // example, 2000 px at density 2 gives 1920 px, which is 960.dp.
        val maxSheetHeight = with(LocalDensity.current) {
            (LocalWindowInfo.current.containerSize.height * 0.96f).toDp()
        }
        // Back presses are routed to onDismissRequest.
        PlatformBackHandler { onDismissRequest() }
        // Without usePlatformDefaultWidth = false, the platform's default dialog width would
        // override the width bounds below.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Padding comes before the width bounds, so it acts as an outer margin and the surface
            // itself stays 420–560 dp wide.
            Surface(
                modifier = modifier
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .widthIn(min = 420.dp, max = 560.dp)
                    .heightIn(max = maxSheetHeight),
                shape = MaterialTheme.shapes.extraLarge,
                color = containerColor,
                tonalElevation = 6.dp,
            ) {
                // Top gap above the sheet content.
                Column(modifier = Modifier.padding(top = 24.dp), content = content)
            }
        }
    }
}
