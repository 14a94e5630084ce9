package codes.tashif.paisa.ui.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Current window width class; defaults to COMPACT. */
val LocalWindowWidth = staticCompositionLocalOf { WindowWidth.COMPACT }

/**
 * Buckets the width at 600, 840 and 1200; each bound belongs to the wider class, so 600 is MEDIUM
 * and 1199 is EXPANDED.
 */
@Composable
fun windowWidth(): WindowWidth {
    val width = windowWidthDp()
    return when {
        width < 600 -> WindowWidth.COMPACT
        width < 840 -> WindowWidth.MEDIUM
        width < 1200 -> WindowWidth.EXPANDED
        else -> WindowWidth.LARGE
    }
}

/** Upper bound for content width on wide windows. */
val MaxContentWidth = 840.dp

/** Width of the list pane in a list/detail split. */
val ListPaneWidth = 380.dp

/**
 * Centers foreground content so it never stretches edge to edge
 * on wide windows.
 */
@Composable
fun CenteredContent(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The inner box caps width at MaxContentWidth; narrower windows are filled fully, wider
        // ones get side margins.
        Box(Modifier.widthIn(max = MaxContentWidth).fillMaxSize(), Alignment.TopStart, content = content)
    }
}
