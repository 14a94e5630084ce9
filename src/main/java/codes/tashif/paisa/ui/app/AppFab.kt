/*
 * Builds the floating action buttons for the main screen: an add button on most tabs and, on the
 * home tab, a small SMS rescan button stacked above it. The caller supplies the current tab, the
 * scan state and callbacks. This code only decides visibility and which callback to fire. The add
 * button passes the sheet chosen by addSheetFor and uses the matching label from addLabelFor, so
 * the two helpers must stay in step.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.components.elasticButton
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.koinInject

/* Tab-scoped FABs */
@Composable
internal fun AppFab(
    currentTab: AppTab,
    scanRunning: Boolean,
    onRescanSms: () -> Unit,
    onOpenSmsSetup: () -> Unit,
    onAdd: (AddSheet) -> Unit,
    debtPersonOpen: Boolean,
) {
    // The scan service is injected only to check the read-SMS permission at click time; the scan
    // itself is started through onRescanSms.
    val smsScanService: SmsScanService = koinInject()
    val haptics = rememberHaptics()
    // Show FAB for these tabs; on Debts only while no person is open
    val showFab = currentTab in setOf(AppTab.HOME, AppTab.BUDGETS, AppTab.ACCOUNTS) ||
        (currentTab == AppTab.DEBTS && !debtPersonOpen)

    // Scale and fade apply to the whole column, so moving to a tab without a FAB shrinks the
    // rescan button along with the add button.
    AnimatedVisibility(
        visible = showFab,
        enter = scaleIn() + fadeIn(),
        exit = scaleOut() + fadeOut(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            horizontalAlignment = Alignment.End,
        ) {
            if (currentTab == AppTab.HOME) {
                SmallFloatingActionButton(
                    onClick = {
                        if (!scanRunning) {
                            haptics.click()
                            // Permission is checked on every tap, so a grant or revoke made in
                            // system settings takes effect on the next tap.
                            if (smsScanService.hasReadSmsPermission()) {
                                onRescanSms()
                            } else {
                                onOpenSmsSetup()
                            }
                        }
                    },
                    modifier = Modifier.elasticButton(),
                ) {
                    // The same button stays in place during a scan, showing a 20 dp loading
                    // indicator instead of the sync icon.
                    if (scanRunning) {
                        LoadingIndicator(modifier = Modifier.size(20.dp))
                    } else {
                        Icon(Icons.Rounded.Sync, contentDescription = "Rescan SMS")
                    }
                }
            }
            // Primary FAB: Add <context> for the current tab
            FloatingActionButton(
                onClick = { haptics.click(); onAdd(addSheetFor(currentTab)) },
                modifier = Modifier.elasticButton(),
            ) {
                Icon(Icons.Rounded.Add, contentDescription = addLabelFor(currentTab))
            }
        }
    }
}
/**
 * Keep this mapping branch for branch with addLabelFor; for example, DEBTS opens DEBT_PERSON and
 * is labelled "Add person".
 */
internal fun addSheetFor(tab: AppTab): AddSheet = when (tab) {
    AppTab.BUDGETS -> AddSheet.BUDGET
    AppTab.ACCOUNTS -> AddSheet.ACCOUNT
    AppTab.DEBTS -> AddSheet.DEBT_PERSON
    else -> AddSheet.TRANSACTION // HOME and any other tab
}
internal fun addLabelFor(tab: AppTab): String = when (tab) {
    AppTab.BUDGETS -> "Add budget"
    AppTab.ACCOUNTS -> "Add account"
    AppTab.DEBTS -> "Add person"
    else -> "Add transaction"
}
