/*
 * Renders the navigation-bar part of settings as toggle cards and keeps no state of its own: every
 * value arrives as a parameter and every change leaves through a callback. The floating-bar switch
 * picks which group of cards is shown, with floating mode adding tab-title and frosted-glass
 * toggles and static mode adding a labels toggle. Below that, each tab outside NavTabs.REQUIRED
 * gets a card whose checked state comes from parsing navTabs. Toggling a card sends a new list
 * from NavTabs.toggle to onNavTabsChange, and haptics accompany each change.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.CallToAction
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.NavTabs
import codes.tashif.paisa.ui.app.icon
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import dev.chrisbanes.haze.HazeDefaults

/**
 * Extends ColumnScope so the cards stack inside the caller's Column; navTabs arrives as a string
 * but onNavTabsChange receives a parsed list, so the caller must turn that list back into the
 * string it passes in.
 */
@Composable
fun ColumnScope.NavBarSettings(
    floatingNavBar: Boolean,
    navBarLabels: Boolean,
    navTabs: String,
    floatingNavLabels: Boolean,
    floatingNavFrosted: Boolean,
    onFloatingNavLabelsChange: (Boolean) -> Unit,
    onFloatingNavFrostedChange: (Boolean) -> Unit,
    onFloatingNavBarChange: (Boolean) -> Unit,
    onNavBarLabelsChange: (Boolean) -> Unit,
    onNavTabsChange: (List<AppTab>) -> Unit,
) {
    val haptics = rememberHaptics()
    // Blur support is checked once and remembered; it only chooses the frosted-glass subtitle, and
    // the toggle stays usable either way.
    val blurSupported = remember { HazeDefaults.blurEnabled() }

    Text(
        "Navigation bar",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(
            start = MaterialTheme.spacing.extraSmall,
            bottom = MaterialTheme.spacing.smaller,
        ),
    )
    AppearanceToggleCard(
        icon = Icons.Rounded.CallToAction,
        title = "Floating navbar",
        subtitle = "Pill-shaped bar that floats over the screen, with the list scrolling behind it",
        checked = floatingNavBar,
        onToggle = { enabled ->
            haptics.toggle(enabled)
            onFloatingNavBarChange(enabled)
        },
    )
    // The floating bar and the static bar each get their own labels toggle.
    AnimatedVisibility(visible = floatingNavBar) {
        // The spacer and cards share one Column so they enter and leave as a single animated
        // block.
        Column {
            androidx.compose.foundation.layout.Spacer(
                modifier = Modifier.height(MaterialTheme.spacing.smaller)
            )
            AppearanceToggleCard(
                icon = Icons.AutoMirrored.Rounded.Label,
                title = "Tab titles",
                subtitle = "A title under every tab. Off, only the selected tab shows its name",
                checked = floatingNavLabels,
                onToggle = { enabled ->
                    haptics.toggle(enabled)
                    onFloatingNavLabelsChange(enabled)
                },
            )
            androidx.compose.foundation.layout.Spacer(
                modifier = Modifier.height(MaterialTheme.spacing.smaller)
            )
            AppearanceToggleCard(
                icon = Icons.Rounded.BlurOn,
                title = "Frosted glass",
                subtitle = if (blurSupported) {
                    "Blurs and tints what scrolls behind the bar"
                } else {
                    "See-through tinted bar. Blur needs Android 12 or later"
                },
                checked = floatingNavFrosted,
                onToggle = { enabled ->
                    haptics.toggle(enabled)
                    onFloatingNavFrostedChange(enabled)
                },
            )
        }
    }
    // For any value of floatingNavBar exactly one group is visible, though both can be on screen
    // briefly while one animates out and the other in.
    AnimatedVisibility(visible = !floatingNavBar) {
        Column {
            androidx.compose.foundation.layout.Spacer(
                modifier = Modifier.height(MaterialTheme.spacing.smaller)
            )
            AppearanceToggleCard(
                icon = Icons.AutoMirrored.Rounded.Label,
                title = "Navbar labels",
                subtitle = "Show a label under every tab, not just the selected one",
                checked = navBarLabels,
                onToggle = { enabled ->
                    haptics.toggle(enabled)
                    onNavBarLabelsChange(enabled)
                },
            )
        }
    }

    Spacer(modifier = Modifier.height(MaterialTheme.spacing.small))
    Text(
        "Tabs in the navbar",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(
            start = MaterialTheme.spacing.extraSmall,
            bottom = MaterialTheme.spacing.smaller,
        ),
    )
    Text(
        "Home and More always stay. Up to 5 tabs fit; the rest open from More.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(
            start = MaterialTheme.spacing.extraSmall,
            bottom = MaterialTheme.spacing.smaller,
        ),
    )
    // Parsed on each recomposition; every per-tab decision below reads this one list.
    val placed = NavTabs.parse(navTabs)
    // Required tabs get no card, so they cannot be switched off here; cards follow AppTab.entries
    // order, not the order of the parsed list.
    AppTab.entries.filter { it !in NavTabs.REQUIRED }.forEach { tab ->
        val on = tab in placed
        // A tab already placed is never full, so it can always be removed; an unplaced tab is
        // blocked once placed holds 5 or more, e.g. with 5 placed every unplaced card reads as
        // full.
        val full = !on && placed.size >= 5
        AppearanceToggleCard(
            icon = tab.icon,
            title = tab.label,
            subtitle = when {
                on -> "In the navbar"
                full -> "Navbar is full. Turn another tab off first"
                else -> "Opens from More"
            },
            checked = on,
            onToggle = { enabled ->
                if (enabled && full) {
                    // A blocked add calls no callback, so nothing changes and the card stays
                    // unchecked; only the reject haptic answers the tap.
                    haptics.reject()
                } else {
                    haptics.toggle(enabled)
                    // The card only flips once the caller stores the new list and passes it back
                    // in through navTabs.
                    onNavTabsChange(NavTabs.toggle(placed, tab, enabled))
                }
            },
        )
        // Added after every card, including the last one.
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(MaterialTheme.spacing.smaller)
        )
    }
}
