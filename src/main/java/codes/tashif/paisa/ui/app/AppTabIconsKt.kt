/*
 * Maps each AppTab to its rounded Material icon and to the TabMotion used to animate it. Neither
 * when has an else branch, so a new AppTab will not compile until it gets an entry in both.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.DonutLarge
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.ui.components.TabMotion

val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.HOME -> Icons.Rounded.Home
        AppTab.ANALYTICS -> Icons.Rounded.BarChart
        AppTab.BUDGETS -> Icons.Rounded.DonutLarge
        AppTab.ACCOUNTS -> Icons.Rounded.AccountBalance
        AppTab.DEBTS -> Icons.Rounded.Handshake
        AppTab.MORE -> Icons.Rounded.MoreHoriz
    }

/**
 * Motions are shared: HOME and ANALYTICS both hop, and ACCOUNTS and DEBTS both wiggle.
 */
val AppTab.motion: TabMotion
    get() = when (this) {
        AppTab.HOME -> TabMotion.HOP
        AppTab.ANALYTICS -> TabMotion.HOP
        AppTab.BUDGETS -> TabMotion.FULL_TURN
        AppTab.ACCOUNTS -> TabMotion.WIGGLE
        AppTab.DEBTS -> TabMotion.WIGGLE
        AppTab.MORE -> TabMotion.HALF_TURN
    }
