/*
 * Renders the tab bar from a list of AppTab values, turning them into NavTab items and resolving
 * the current tab to an index. The floating and Material3 branches both route clicks through one
 * remembered index-based callback, which ticks haptics on a tab change and always forwards the
 * chosen AppTab to onSelect.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.ui.components.FloatingNavBar
import codes.tashif.paisa.ui.components.NavTab
import codes.tashif.paisa.ui.haptics.rememberHaptics
import dev.chrisbanes.haze.HazeState

/**
 * Navigation bar: a floating pill when [floating] is set, otherwise a
 * Material3 [NavigationBar]. Selecting a different tab gives a haptic tick.
 */
@Composable
internal fun AppNavBar(
    navTabs: List<AppTab>,
    currentTab: AppTab,
    floating: Boolean,
    showLabels: Boolean,
    onSelect: (AppTab) -> Unit,
    floatingLabels: Boolean = false,
    hazeState: HazeState? = null,
) {
    val haptics = rememberHaptics()
    val navItems = navTabs.map { NavTab(it.label, it.icon, it.motion) }
    // indexOf gives -1 when currentTab is not in navTabs, so no item shows as selected; for
    // example tabs [A, B] with current C yield -1.
    val selected = navTabs.indexOf(currentTab)
    // Keyed on all four captured values so a stale selected index is never compared; reselecting
    // the current tab skips the tick but still calls onSelect.
    val onItemSelected: (Int) -> Unit = remember(selected, haptics, onSelect, navTabs) {
        { idx -> if (selected != idx) haptics.tick(); onSelect(navTabs[idx]) }
    }
    if (floating) {
        FloatingNavBar(
            tabs = navItems,
            selected = selected,
            onSelect = onItemSelected,
            showLabels = floatingLabels,
            hazeState = hazeState,
        )
    } else {
        NavigationBar {
            navItems.forEachIndexed { idx, item ->
                val onClick = remember(onItemSelected, idx) { { onItemSelected(idx) } }
                NavigationBarItem(
                    selected = selected == idx,
                    onClick = onClick,
                    icon = { Icon(item.icon, contentDescription = if (showLabels) null else item.label) },
                    label = { Text(item.label) },
                    alwaysShowLabel = showLabels,
                )
            }
        }
    }
}
