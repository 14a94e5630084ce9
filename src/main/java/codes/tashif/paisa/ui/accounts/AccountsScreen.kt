/*
 * Shows the accounts either as cards or as a selectable list, and drives the dialogs and the
 * actions sheet for changing them. Accounts, per-account transactions and settings are collected
 * from the view model as Compose state. Local remembered variables record which account the sheet
 * or each dialog is for. Picking an action in the sheet clears the sheet's account and sets the
 * matching target, which shows that dialog. Confirming a dialog calls the view model and then
 * clears the target. Selection is only changed from the list view.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.ViewCarousel
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.app.CenteredContent
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.haptics.rememberHaptics
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun AccountsScreen(model: AccountsViewModel = koinViewModel()) {
    val accounts by model.accounts.collectAsState()
    val transactionsByAccount by model.transactionsByAccount.collectAsState()
    val settings by model.settings.collectAsState()
    // Settings are null until loaded, and a null currency also falls back, so the rupee sign is
    // shown in those cases.
    val currency = settings?.currency ?: "₹"
    // Each of these four targets shows its dialog or sheet while it is non-null and hides it when
    // it is null, so clearing the variable is what closes the UI.
    var renameTarget by remember { mutableStateOf<Account?>(null) }
    var balanceTarget by remember { mutableStateOf<Account?>(null) }
    var deleteTarget by remember { mutableStateOf<Account?>(null) }
    var sheetAccount by remember { mutableStateOf<Account?>(null) }
    var listView by remember { mutableStateOf(false) }
    // Holds account ids, not accounts. Toggling works like this: with {3}, tapping 5 gives {3, 5},
    // and tapping 3 then gives {5}. Ids can outlive their accounts, which is why the dialogs below
    // check them against the current accounts.
    var selectedIds by remember { mutableStateOf(setOf<Int>()) }
    var showMergeDialog by remember { mutableStateOf(false) }
    var showDeleteSelected by remember { mutableStateOf(false) }
    val haptics = rememberHaptics()

    Column(Modifier.fillMaxSize()) {
        PaisaTopBar(
            "Accounts",
            actions = {
                IconButton(onClick = {
                    haptics.toggle(!listView)
                    listView = !listView
                    selectedIds = emptySet()
                }) {
                    // The icon shows the view the button switches to
                    Icon(
                        if (listView) Icons.Rounded.ViewCarousel else Icons.AutoMirrored.Rounded.ViewList,
                        contentDescription = if (listView) "Card view" else "List view",
                    )
                }
            },
        )

        // The return@Column leaves only the Column lambda. The dialog blocks after it are still
        // composed when the list is empty.
        if (accounts.isEmpty()) {
            EmptyState("No accounts", "Accounts appear here after your first SMS scan or import")
            return@Column
        }

        // Switching views always clears selectedIds in the top bar button, so the card view never
        // keeps a hidden selection.
        if (listView) {
            CenteredContent {
                AccountListView(
                    accounts = accounts,
                    currency = currency,
                    selectedIds = selectedIds,
                    onToggleSelect = { id ->
                        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                    },
                    onOpenActions = { sheetAccount = it },
                    onReorder = model::reorderAccounts,
                    onClearSelection = { selectedIds = emptySet() },
                    onMergeClick = { showMergeDialog = true },
                    onDeleteClick = { showDeleteSelected = true },
                    onAutoMerge = { model.autoMergeDuplicateAccounts() },
                )
            }
        } else {
            // The card view has no selection callbacks. It only opens the actions sheet or a
            // transaction.
            AccountCardsView(
                accounts = accounts,
                transactionsByAccount = transactionsByAccount,
                currency = currency,
                onOpenActions = { sheetAccount = it },
                onOpenTransaction = model::openTransaction,
            )
        }
    }

    renameTarget?.let { account ->
        RenameAccountDialog(
            account = account,
            onDismiss = { renameTarget = null },
            onConfirm = { newName ->
                model.renameAccount(account, newName)
                renameTarget = null
            },
        )
    }

    // Every action first sets sheetAccount to null, so the sheet closes before a dialog opens. Set
    // default is the only action that calls the view model directly, without a confirmation
    // dialog.
    sheetAccount?.let { account ->
        AccountActionsSheet(
            account = account,
            onDismiss = { sheetAccount = null },
            onRename = {
                sheetAccount = null
                renameTarget = account
            },
            onUpdateBalance = {
                sheetAccount = null
                balanceTarget = account
            },
            onSetDefault = {
                sheetAccount = null
                model.setDefaultAccount(account)
            },
            onDelete = {
                sheetAccount = null
                deleteTarget = account
            },
        )
    }

    balanceTarget?.let { account ->
        UpdateBalanceDialog(
            account = account,
            onDismiss = { balanceTarget = null },
            onSave = { balance ->
                model.updateAccountBalance(account, balance)
                balanceTarget = null
            },
        )
    }

    // The confirm callback deletes through deleteAccountCascade, and the target is cleared only
    // after that call returns.
    deleteTarget?.let { account ->
        DeleteAccountDialog(
            account = account,
            onDismiss = { deleteTarget = null },
            onConfirm = {
                model.deleteAccountCascade(account)
                deleteTarget = null
            },
        )
    }

    // The dialog also needs at least two selected ids that match existing accounts. If that count
    // drops below two, the dialog disappears, but showMergeDialog stays true and it comes back once
    // two are selected again. The primary id is removed from the ids that get merged into it.
    if (showMergeDialog && accounts.count { it.id in selectedIds } >= 2) {
        // Filtering the accounts list keeps the accounts' own order, not the order in which they
        // were selected.
        val selectedAccounts = accounts.filter { it.id in selectedIds }
        MergeAccountsDialog(
            accounts = selectedAccounts,
            currency = currency,
            onDismiss = { showMergeDialog = false },
            onMerge = { primaryId ->
                model.mergeAccounts(primaryId, selectedIds.filter { it != primaryId })
                selectedIds = emptySet()
                showMergeDialog = false
            },
        )
    }

    // Unlike the merge check, this tests the raw ids only. The list passed can therefore be
    // shorter than selectedIds when some ids no longer match an account.
    if (showDeleteSelected && selectedIds.isNotEmpty()) {
        val selectedAccounts = accounts.filter { it.id in selectedIds }
        // onConfirm deletes the selectedAccounts list built in this composition. It then clears
        // the selection and closes the dialog.
        DeleteAccountsDialog(
            accounts = selectedAccounts,
            onDismiss = { showDeleteSelected = false },
            onConfirm = {
                model.deleteAccountsCascade(selectedAccounts)
                selectedIds = emptySet()
                showDeleteSelected = false
            },
        )
    }
}
