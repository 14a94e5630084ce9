/*
 * Builds the app's side navigation in two forms: a compact rail and a permanent 248dp drawer. Each
 * shows an add button labelled for the current tab, a rescan button on the home tab, and one entry
 * per tab. Both leave out the action buttons when actions is null. Neither holds the selection:
 * currentTab comes from the caller and a click only calls onSelect, so the highlight moves only
 * once the caller passes the new tab back in. Every control is wrapped in NavTooltip, which shows
 * a plain tooltip to its right.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Help
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.haptics.rememberHaptics

/**
 * Renders only the tabs in navTabs, in list order. Each tab's tooltip is its label, two spaces,
 * then its 1-based position, so the third entry reads "<label>  3".
 */
@Composable
fun AppNavRail(
    navTabs: List<AppTab>,
    currentTab: AppTab,
    showLabels: Boolean,
    actions: NavActions?,
    onSelect: (AppTab) -> Unit,
) {
    // A tick fires only when a different tab is clicked, but onSelect runs on every click,
    // including a re-click of the current tab.
    val haptics = rememberHaptics()
    // The header is null when actions is null, so the rail then has no header slot at all.
    // Otherwise let wraps the header column in a composable lambda.
    NavigationRail(
        header = actions?.let {
            {
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Inside the header, it still refers to the non-null NavActions from let,
                    // because the inner lambda takes no parameter of its own.
                    NavTooltip(addLabelFor(currentTab)) {
                        FloatingActionButton(
                            onClick = {
                                haptics.click()
                                it.onAdd(addSheetFor(currentTab))
                            },
                            elevation = FloatingActionButtonDefaults.bottomAppBarFabElevation(),
                        ) {
                            Icon(Icons.Rounded.Add, addLabelFor(currentTab))
                        }
                    }

                    // The rescan button appears only while the home tab is current. Switching tabs
                    // removes it from composition.
                    if (currentTab == AppTab.HOME) {
                        RescanButton(it)
                    }
                }
            }
        },
    ) {
        // Together with the matching spacer after the loop, equal weights split the free height
        // evenly, which centres the tab items vertically below the header.
        Spacer(Modifier.weight(1f))
        navTabs.forEachIndexed { index, tab ->
            NavTooltip(tab.label + "  " + (index + 1)) {
                NavigationRailItem(
                    selected = currentTab == tab,
                    onClick = {
                        if (currentTab != tab) haptics.tick()
                        onSelect(tab)
                    },
                    icon = {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = if (showLabels) null else tab.label,
                        )
                    },
                    label = { Text(tab.label) },
                    alwaysShowLabel = showLabels,
                )
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Unlike the rail, the drawer lists every AppTab entry and ignores any subset the rail would get
 * through navTabs. Its 1-based badges therefore number all entries in declaration order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppNavDrawer(
    currentTab: AppTab,
    actions: NavActions?,
    onShowShortcuts: () -> Unit,
    onSelect: (AppTab) -> Unit,
) {
    val haptics = rememberHaptics()
    // Insets cover only the vertical sides and the start edge, so the sheet clears the system bars
    // and the leading edge but adds no padding on the side facing the content.
    PermanentDrawerSheet(
        modifier = Modifier.width(248.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start),
    ) {
        Column(
            modifier = Modifier.fillMaxHeight().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Paisa",
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 16.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            if (actions != null) {
                Row(
                    modifier = Modifier.padding(start = 4.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tooltip adds "  N" to the add label, while the button's own text shows
                    // the label alone.
                    NavTooltip(addLabelFor(currentTab) + "  N") {
                        ExtendedFloatingActionButton(
                            text = { Text(addLabelFor(currentTab)) },
                            icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                            onClick = {
                                haptics.click()
                                actions.onAdd(addSheetFor(currentTab))
                            },
                            elevation = FloatingActionButtonDefaults.bottomAppBarFabElevation(),
                            modifier = Modifier.semantics {
                                // The icon's description is null, so this semantics block gives
                                // the button its accessible name, keeping it in step with the
                                // current tab.
                                contentDescription = addLabelFor(currentTab)
                            },
                        )
                    }

                    if (currentTab == AppTab.HOME) {
                        RescanButton(actions)
                    }
                }
            }

            // The badge uses index + 1, so it matches the rail's tooltip numbers only when navTabs
            // holds every entry in the same order.
            AppTab.entries.forEachIndexed { index, tab ->
                NavigationDrawerItem(
                    selected = currentTab == tab,
                    onClick = {
                        if (currentTab != tab) haptics.tick()
                        onSelect(tab)
                    },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(tab.label) },
                    badge = {
                        Text(
                            text = (index + 1).toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        )
                    },
                )
            }

            Spacer(Modifier.weight(1f))

            // Pushed to the bottom by the weighted spacer above.
            NavigationDrawerItem(
                selected = false,
                onClick = onShowShortcuts,
                icon = { Icon(Icons.AutoMirrored.Rounded.Help, contentDescription = null) },
                label = { Text("Keyboard shortcuts") },
                badge = { Text("?") },
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
    }
}

/**
 * Koin supplies the SMS service, which is asked for permission at click time rather than at
 * composition. With permission, a click requests a rescan; without it, it opens SMS setup.
 */
@Composable
private fun RescanButton(actions: NavActions) {
    val smsService = org.koin.compose.koinInject<SmsScanService>()
    val haptics = rememberHaptics()
    NavTooltip("Rescan SMS") {
        SmallFloatingActionButton(
            onClick = {
                if (actions.scanRunning) return@SmallFloatingActionButton
                haptics.click()
                if (smsService.hasReadSmsPermission()) actions.onRescanSms() else actions.onOpenSmsSetup()
            },
            elevation = FloatingActionButtonDefaults.bottomAppBarFabElevation(),
        ) {
            // scanRunning is read on each recomposition, so the spinner and the sync icon swap
            // whenever the caller supplies NavActions with a changed flag.
            if (actions.scanRunning) {
                LoadingIndicator(modifier = Modifier.size(20.dp))
            } else {
                Icon(Icons.Rounded.Sync, contentDescription = "Rescan SMS")
            }
        }
    }
}

/**
 * Each call remembers its own tooltip state, so tooltips on different controls open and close
 * independently. The content composable is passed through unchanged as the anchor.
 */
@Composable
fun NavTooltip(text: String, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            positioning = TooltipAnchorPosition.Right,
        ),
        tooltip = {
            PlainTooltip {
                Text(text)
            }
        },
        state = rememberTooltipState(),
        content = content,
    )
}
