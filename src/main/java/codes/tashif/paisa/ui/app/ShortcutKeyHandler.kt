package codes.tashif.paisa.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import codes.tashif.paisa.core.AppTab

/**
 * typing is always passed false. Add reads currentTab when the key is pressed; search
 * switches to HOME before requesting focus.
 */
internal fun shortcutKeyHandler(
    shortcutTabs: List<AppTab>,
    selectTab: (AppTab) -> Unit,
    state: ShellState,
    currentTab: State<AppTab>,
    showShortcuts: MutableState<Boolean>,
): ((KeyEvent) -> Boolean) = fun(event: KeyEvent): Boolean = handleShortcut(
    event = event,
    typing = false,
    tabs = shortcutTabs,
    onTab = selectTab,
    onAdd = { state.open(addSheetFor(currentTab.value)) },
    onSearch = {
        selectTab(AppTab.HOME)
        state.requestSearchFocus()
    },
    onShowShortcuts = { showShortcuts.value = true },
)
