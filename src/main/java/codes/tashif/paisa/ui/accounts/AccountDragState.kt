package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

/**
 * Drag state for reordering accounts. Tracks the dragged item's per-pixel offset and swaps
 * slots mid-drag as it crosses slot boundaries.
 */
internal class AccountDragState {
    var draggingIndex: Int? by mutableStateOf(null)
        private set

    /** Total drag distance since the drag started. */
    private var rawDelta by mutableFloatStateOf(0f)

    private var startIndex = 0
    private var slotPx = 0f

    /** Per-pixel offset applied to the dragged item so it follows the finger continuously. */
    val offset: Float
        get() = draggingIndex?.let { rawDelta - (it - startIndex) * slotPx } ?: 0f

    /**
     * Begins a drag at [index]. Ignored for negative indices or when no item is visible.
     */
    fun start(
        index: Int,
        listState: LazyListState,
    ) {
        if (index < 0) return
        val visible = listState.layoutInfo.visibleItemsInfo
        // Slot pitch: first positive offset step between consecutive visible items,
        // else the first item's size.
        slotPx =
            visible
                .zipWithNext { a, b -> (b.offset - a.offset).toFloat() }
                .firstOrNull { it > 0f }
                ?: visible.firstOrNull()?.size?.toFloat()
                ?: return
        // Reached only once a slot size is found; otherwise no drag starts.
        startIndex = index
        draggingIndex = index
        rawDelta = 0f
    }

    /** Apply a drag delta; swap the source item when the finger crosses into another slot. */
    fun drag(
        dy: Float,
        itemCount: Int,
    ) {
        val current = draggingIndex ?: return
        rawDelta += dy
        // Guards the division below when the measured slot size is zero.
        if (slotPx <= 0f) return
        // Example: startIndex 2, slotPx 60, rawDelta 95 gives round(1.58) = 2, so target 4,
        // clamped to the last index. itemCount must be at least 1.
        val target = (startIndex + (rawDelta / slotPx).roundToInt()).coerceIn(0, itemCount - 1)
        if (target != current) {
            onMove(current, target)
            // Updated after onMove so the callback receives the pre-swap index as from.
            draggingIndex = target
        }
    }

    /**
     * startIndex and slotPx are kept, but offset reads 0 while nothing is dragged.
     */
    fun end() {
        draggingIndex = null
        rawDelta = 0f
    }

    /** Called with (from, to) on each slot swap during a drag. */
    var onMove: (from: Int, to: Int) -> Unit = { _, _ -> }
}
