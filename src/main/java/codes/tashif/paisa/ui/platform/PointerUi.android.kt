package codes.tashif.paisa.ui.platform

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// No vertical scrollbars on Android.
@Composable
fun VerticalScrollbarFor(state: LazyListState, modifier: Modifier) {
}

/**
 * Left empty like the list overload, so grid screens show no scrollbar and the modifier is
 * ignored.
 */
@Composable
fun VerticalScrollbarFor(state: LazyGridState, modifier: Modifier) {
}

/**
 * Also empty for a plain ScrollState, so nothing is drawn.
 */
@Composable
fun VerticalScrollbarFor(state: ScrollState, modifier: Modifier) {
}

// Window titles are not set on Android.
fun setWindowTitle(title: String) {
}

// Page key shortcuts are not handled on Android.
@Composable
fun PageKeys(onKey: (key: String, shift: Boolean) -> Boolean) {
}
