package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The shell's view state in one place: which full-screen surfaces are open,
 * which Add-flow sheets are open, the selection mode, and a pending search
 * focus request.
 */
@Stable
class ShellState {
    /**
     * The maps cover every entry, so getValue never throws; each flag is its own observable state.
     */
    private val openScreens = FullScreen.entries.associateWith { mutableStateOf(false) }
    private val openSheets = AddSheet.entries.associateWith { mutableStateOf(false) }
    var selectionMode by mutableStateOf(false)

    /** Requests one focus placement into the shared search field. */
    var searchFocusPending by mutableStateOf(false)
        /**
         * Only requestSearchFocus and searchFocused change this flag.
         */
        private set

    /** The first open full-screen surface in declaration order, or null if none is open. */
    val topScreen: FullScreen?
        get() = FullScreen.entries.firstOrNull { openScreens.getValue(it).value }

    fun open(screen: FullScreen) {
        openScreens.getValue(screen).value = true
    }

    fun close(screen: FullScreen) {
        openScreens.getValue(screen).value = false
    }

    /** Opens one screen and closes every other screen. */
    fun show(screen: FullScreen) {
        // Several screens may be open at once through open; this leaves exactly one.
        FullScreen.entries.forEach { openScreens.getValue(it).value = it == screen }
    }

    /** Asks the view to focus its search field. */
    fun requestSearchFocus() {
        searchFocusPending = true
    }

    /**
     * Clears the request; calling it after placing focus keeps the request from firing again.
     */
    fun searchFocused() {
        searchFocusPending = false
    }

    fun isOpen(sheet: AddSheet): Boolean = openSheets.getValue(sheet).value

    fun open(sheet: AddSheet) {
        openSheets.getValue(sheet).value = true
    }

    fun close(sheet: AddSheet) {
        openSheets.getValue(sheet).value = false
    }
}
