/*
 * Renders a reorderable, selectable list of accounts under a header, with a floating toolbar for
 * bulk actions. AccountListView keeps its own list of account ids, which AccountDragState changes
 * through onMove during a drag; onReorder gets the final id order only when the drag ends. The
 * caller owns selection: a non-empty selectedIds makes row clicks toggle selection, changes the
 * header text, enlarges the bottom padding and slides in SelectionToolbar. SelectionToolbar shows
 * a merge button only when at least two accounts are selected.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MergeType
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.R
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * The account list with a selection mode (long-press) that shows a
 * merge/delete toolbar. Order is local state so a drag previews live
 * and only commits on release ([AccountDragState]); a fresh emission of
 * [accounts] is ignored while a drag is in progress.
 */
@Composable
fun AccountListView(
    accounts: List<Account>,
    currency: String,
    selectedIds: Set<Int>,
    onToggleSelect: (Int) -> Unit,
    onOpenActions: (Account) -> Unit,
    onReorder: (List<Int>) -> Unit,
    onClearSelection: () -> Unit,
    onMergeClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onAutoMerge: () -> Unit,
) {
    // Selection mode is derived from the caller's set rather than stored, so clearing selectedIds
    // is the only way out of it.
    val selectionMode = selectedIds.isNotEmpty()
    val haptics = rememberHaptics()
    // Seeded once from the first accounts list, because remember has no key here; later lists
    // arrive through the LaunchedEffect below. Holding ids rather than Account objects lets
    // account data change without touching the order.
    val localOrder = remember { accounts.map { it.id }.toMutableStateList() }

    val dragState = remember { AccountDragState() }
    // The lambda is rebuilt only when haptics changes, then handed to dragState on each
    // recomposition. Indices outside localOrder are ignored without a haptic tick.
    dragState.onMove = remember(haptics) {
        { from: Int, to: Int ->
            if (from in localOrder.indices && to in localOrder.indices) {
                haptics.tick()
                // Removing first and then inserting moves one id and shifts the others; for
                // example, [A, B, C] with from 0 and to 2 becomes [B, C] and then [B, C, A].
                localOrder.add(to, localOrder.removeAt(from))
            }
        }
    }

    // Resyncing is skipped while a row is dragged, so the live preview is not overwritten by a new
    // list.
    LaunchedEffect(accounts) {
        if (dragState.draggingIndex == null) {
            localOrder.clear()
            localOrder.addAll(accounts.map { it.id })
        }
    }

    // Rebuilt only when accounts changes, which gives constant-time lookup by id for the merge
    // below.
    val accountById = remember(accounts) { accounts.associateBy { it.id } }
    // Ids in localOrder with no matching account are dropped, and accounts missing from localOrder
    // are appended in their incoming order; for example, localOrder [3, 1] with account ids [1, 2,
    // 3] gives [3, 1, 2].
    val displayAccounts = (localOrder.mapNotNull { accountById[it] } +
        accounts.filter { it.id !in localOrder })

    // Passed to dragState.start, so the drag logic can use the list's scroll and layout state.
    val listState = rememberLazyListState()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = MaterialTheme.spacing.medium + MaterialTheme.spacing.small,
                        top = MaterialTheme.spacing.medium,
                        end = MaterialTheme.spacing.medium,
                        bottom = MaterialTheme.spacing.smaller,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (selectionMode) "Select accounts to merge or delete"
                    else "Your accounts",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The merge-similar action is hidden in selection mode, where the toolbar supplies
                // merge instead.
                if (!selectionMode) {
                    TextButton(onClick = { haptics.click(); onAutoMerge() }) {
                        Text(stringResource(R.string.merge_similar))
                    }
                }
            }

            // The bottom padding grows to 120.dp in selection mode so the last rows can scroll
            // clear of the toolbar, and the floating nav inset is added in both modes.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    top = MaterialTheme.spacing.extraSmall,
                    end = MaterialTheme.spacing.medium,
                    bottom = (if (selectionMode) 120.dp else MaterialTheme.spacing.extraLarge) +
                        LocalFloatingNavInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Keying by account id keeps each row's identity as it moves, so the items animate
                // to their new places; ids must be unique because LazyColumn requires distinct
                // keys.
                itemsIndexed(
                    items = displayAccounts,
                    key = { _, account -> account.id },
                ) { index, account ->
                    val isDragging = dragState.draggingIndex == index
                    // Only the dragged row follows the pointer offset; the others stay at zero and
                    // are moved by reordering localOrder.
                    val rowOffset = if (isDragging) dragState.offset else 0f
                    // Drag start looks up the row's current position by id within displayAccounts.
                    // Drag end passes a copy of localOrder to onReorder. A long press toggles
                    // selection in either mode, which is how selection mode starts. The dragged
                    // row is drawn above its neighbours and skips animateItem, so a placement
                    // animation does not act on the row under the finger.
                    AccountListRow(
                        account = account,
                        currency = currency,
                        position = groupPositionOf(index, displayAccounts.size),
                        selectionMode = selectionMode,
                        selected = account.id in selectedIds,
                        dragging = isDragging,
                        offset = rowOffset,
                        onClick = {
                            if (selectionMode) {
                                // Computed before the toggle so the haptic reflects the state the
                                // row is about to enter.
                                val selecting = account.id !in selectedIds
                                haptics.toggle(selecting)
                                onToggleSelect(account.id)
                            } else {
                                // Outside selection mode, a tap opens the actions for that one
                                // account.
                                haptics.click()
                                onOpenActions(account)
                            }
                        },
                        onLongClick = { onToggleSelect(account.id) },
                        onDragStart = { dragState.start(displayAccounts.indexOfFirst { it.id == account.id }, listState) },
                        onDrag = { delta -> dragState.drag(delta, displayAccounts.size) },
                        onDragEnd = {
                            dragState.end()
                            onReorder(localOrder.toList())
                        },
                        modifier = Modifier
                            .zIndex(if (isDragging) 1f else 0f)
                            .then(if (isDragging) Modifier else Modifier.animateItem()),
                    )
                }
            }
        }

        // The toolbar slides in from below by its own full height and fades at the same time,
        // above the same floating nav inset as the list padding.
        AnimatedVisibility(
            visible = selectionMode,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = MaterialTheme.spacing.medium + LocalFloatingNavInset.current),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Cancel is passed straight through without a haptic, unlike merge and delete.
            SelectionToolbar(
                count = selectedIds.size,
                onCancel = onClearSelection,
                onMerge = { haptics.click(); onMergeClick() },
                onDelete = { haptics.click(); onDeleteClick() },
            )
        }
    }
}

@Composable
private fun SelectionToolbar(
    count: Int,
    onCancel: () -> Unit,
    onMerge: () -> Unit,
    onDelete: () -> Unit,
) {
    // Merging needs at least two accounts; with one selected, only cancel and delete are offered.
    val canMerge = count >= 2
    if (canMerge) {
        // Horizontal floating toolbar with vibrant FAB for merge action
        HorizontalFloatingToolbar(
            expanded = true,
            floatingActionButton = {
                FloatingToolbarDefaults.VibrantFloatingActionButton(
                    onClick = onMerge,
                ) {
                    // The accessibility label includes the count, for example "Merge 3 accounts".
                    Icon(Icons.AutoMirrored.Rounded.MergeType, contentDescription = "Merge $count accounts")
                }
            },
        ) {
            IconButton(onClick = onCancel) {
                Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.cancel))
            }
            // Centred vertically so it lines up with the icon buttons around it.
            Text(
                "$count selected",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = MaterialTheme.spacing.extraSmall),
            )
            // Tinted with the theme's error colour to mark the action as destructive; the label
            // becomes plural when more than one account is selected.
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = if (count == 1) "Delete account" else "Delete $count accounts",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    } else {
        // Single selection: no merge action
        HorizontalFloatingToolbar(
            expanded = true,
        ) {
            // This branch has the same cancel, count and delete controls as the merge branch,
            // without the floating merge button.
            IconButton(onClick = onCancel) {
                Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.cancel))
            }
            Text(
                "$count selected",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = MaterialTheme.spacing.extraSmall),
            )
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = if (count == 1) "Delete account" else "Delete $count accounts",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
