package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.components.AccountPicker
import codes.tashif.paisa.ui.components.CategoryPicker
import codes.tashif.paisa.ui.components.CircleIconButton
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.markdown.Markdown
import codes.tashif.paisa.ui.components.markdown.MarkdownField
import codes.tashif.paisa.ui.components.markdown.MarkdownText
import codes.tashif.paisa.ui.debts.DebtsViewModel
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import kotlin.math.abs

/**
 * Shows the selected transaction in a read-only view mode and switches in place to an edit mode.
 * Edits go into local draft state and are sent only when Save calls
 * viewModel.saveTransactionEdits. Delete, date and time dialogs are drawn over whichever mode is
 * active. Split changes are saved through the view model right away, separately from the edit
 * drafts.
 */
@Composable
fun TransactionDetailScreen(
    onBack: () -> Unit,
    viewModel: TransactionViewModel = koinViewModel(),
    debtsViewModel: DebtsViewModel = koinViewModel(),
) {
    val transactions by viewModel.transactions.collectAsState()
    val selectedTransactionId by viewModel.selectedTransactionId.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val debtPeople by viewModel.debtPeople.collectAsState()
    val selectedSplit by viewModel.selectedSplit.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // Falls back to "₹" when the settings are not loaded yet or carry no currency.
    val currency = settings?.currency ?: "₹"
    val haptics = rememberHaptics()
    // Null while the transactions are still empty or when no transaction has the selected id; both
    // cases end in the early return below.
    val details = transactions.firstOrNull { it.id == selectedTransactionId }

    // Leaves only when the list is non-empty and still lacks the id, so an empty list, such as one
    // still loading, does not close the screen.
    LaunchedEffect(details, transactions) {
        // Looks the transaction up in the list's current value: `details` is from the last composition
        // and lags a list that arrived before this effect ran.
        if (transactions.none { it.id == selectedTransactionId } && transactions.isNotEmpty()) onBack()
    }
    // The effect above is declared before this return, so it stays active while nothing is drawn
    // and can still close the screen.
    if (details == null) return

    // The three flags compare against the exact source strings, so a source with any other value
    // sets none of them.
    val isManual = details.source == "manual"
    val isSms = details.source == "sms"
    val isStatement = details.source == "statement"

    // --- edit state ---
    var categoryId by remember(details.id, details.categoryId) { mutableIntStateOf(details.categoryId) }
    var accountId by remember(details.id, details.accountId) { mutableIntStateOf(details.accountId) }
    var learnMerchant by remember(details.id) { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var editMode by remember(details.id) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var smsExpanded by remember(details.id) { mutableStateOf(false) }

    // Most drafts are keyed only on the id, so typing survives list updates for the same
    // transaction; resetEdits is what brings them back to stored values.
    var merchant by remember(details.id) { mutableStateOf(details.merchantName ?: "") }
    var note by remember(details.id) { mutableStateOf(details.note) }
    // Whole amounts show without decimals (250.0 becomes "250"), and others go through formatFixed
    // with two fraction digits (12.5 becomes "12.50" if that is its padding).
    val initialAmount = remember(details.id, details.amount) {
        if (details.amount % 1.0 == 0.0) details.amount.toInt().toString()
        else formatFixed(details.amount, 2, true)
    }
    // Unlike initialAmount, this draft does not follow a changed stored amount until resetEdits
    // copies initialAmount into it.
    var amountText by remember(details.id) { mutableStateOf(initialAmount) }
    // Parsed once per id and stored date, and used both to seed the five date parts and to restore
    // them in resetEdits.
    val seed = remember(details.id, details.transactionDate) { parseToCalendar(details.transactionDate) }
    var year by remember(details.id) { mutableIntStateOf(seed.get(PaisaCalendar.YEAR)) }
    var month by remember(details.id) { mutableIntStateOf(seed.get(PaisaCalendar.MONTH)) }
    var day by remember(details.id) { mutableIntStateOf(seed.get(PaisaCalendar.DAY_OF_MONTH)) }
    var hour by remember(details.id) { mutableIntStateOf(seed.get(PaisaCalendar.HOUR_OF_DAY)) }
    var minute by remember(details.id) { mutableIntStateOf(seed.get(PaisaCalendar.MINUTE)) }
    // The picker flags are not keyed, so they are not reset by switching transactions.
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }

    // Keeps only categories of the transaction's own type, and offers the full list instead of an
    // empty picker when none match.
    val editCategories = categories.filter { it.type == details.type }.ifEmpty { categories }

    // Built from the draft parts with seconds zeroed, so view-mode rows show the draft date, which
    // equals the stored date after a reset.
    val currentDate = remember(year, month, day, hour, minute) {
        val c = PaisaCalendar.getInstance()
        c.setDate(year, month, day)
        c.set(PaisaCalendar.HOUR_OF_DAY, hour)
        c.set(PaisaCalendar.MINUTE, minute)
        c.set(PaisaCalendar.SECOND, 0)
        formatDate(c.timeInMillis, "EEE, d MMM yyyy · h:mm a")
    }

    val sourceLabel = when (details.source) {
        "sms" -> "SMS"; "statement" -> "Statement"; else -> "Manual"
    }

    val detailRows = transactionDetailRows(details, currentDate, sourceLabel, currency)

    // Builds the same instant as currentDate but in a sortable local-time form with no zone; it is
    // used both for change detection and as the saved date.
    val isoDate = remember(year, month, day, hour, minute) {
        val c = PaisaCalendar.getInstance()
        c.setDate(year, month, day)
        c.set(PaisaCalendar.HOUR_OF_DAY, hour)
        c.set(PaisaCalendar.MINUTE, minute)
        c.set(PaisaCalendar.SECOND, 0)
        formatDate(c.timeInMillis, "yyyy-MM-dd'T'HH:mm:ss")
    }

    // Null for text such as "", "." or "1.2.3", which the amount filter still allows.
    val parsedAmount = amountText.toDoubleOrNull()
    // Dates are compared up to the minute
    val originalMinute = details.transactionDate.take(16)
    // take(16) cuts "yyyy-MM-dd'T'HH:mm:ss" to "yyyy-MM-ddTHH:mm", and the stored date is assumed
    // to share that layout for the comparison to hold.
    val editedMinute = isoDate.take(16)
    // Merchant and note compare trimmed drafts against the stored values. Amount, date and account
    // count only for manual entries. The amount must differ by more than 0.0001, so 12.5 against
    // 12.50001 is no change, and text that does not parse is no change at all.
    val hasChanges = merchant.trim() != (details.merchantName ?: "") ||
        note.trim() != details.note ||
        (isManual && parsedAmount != null && abs(parsedAmount - details.amount) > 0.0001) ||
        (isManual && editedMinute != originalMinute) ||
        (isManual && accountId != details.accountId)
    // Kept apart from hasChanges because the category can be edited for every source.
    val categoryChanged = categoryId != details.categoryId
    // Uses the trimmed draft merchant, or the stored merchant when the draft is blank, so learning
    // can still work after the field is cleared.
    val learnName = merchant.trim().ifBlank { details.merchantName?.trim() ?: "" }
    // Turning on merchant learning with a usable name is enough to enable Save, even when no field
    // changed.
    val canSave = hasChanges || categoryChanged || (learnMerchant && learnName.isNotEmpty())

    // Restores every draft from details and seed, but leaves editMode and the dialog flags alone.
    fun resetEdits() {
        merchant = details.merchantName ?: ""
        note = details.note
        amountText = initialAmount
        categoryId = details.categoryId
        accountId = details.accountId
        learnMerchant = false
        year = seed.get(PaisaCalendar.YEAR)
        month = seed.get(PaisaCalendar.MONTH)
        day = seed.get(PaisaCalendar.DAY_OF_MONTH)
        hour = seed.get(PaisaCalendar.HOUR_OF_DAY)
        minute = seed.get(PaisaCalendar.MINUTE)
    }

    // Resets first because drafts keyed on the id can keep text from an earlier session of the
    // same transaction.
    val startEdit = {
        haptics.click()
        resetEdits()
        editMode = true
    }
    // Clears focus before discarding, so a focused field does not keep the keyboard open after the
    // form is gone.
    val cancelEdit = {
        focusManager.clearFocus()
        resetEdits()
        editMode = false
    }

    // In edit mode, system back discards the drafts instead of leaving the screen.
    PlatformBackHandler {
        if (editMode) cancelEdit() else onBack()
    }

    // === VIEW MODE ===
    if (!editMode) {
        // A Box lets the Edit button float over the scrolling column at the bottom end.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                DetailHeader(
                    title = "Transaction",
                    onBack = onBack,
                    actions = {
                        CircleIconButton(
                            icon = Icons.Rounded.Delete,
                            contentDescription = "Delete",
                            onClick = { haptics.click(); showDelete = true },
                        )
                    },
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .navigationBarsPadding()
                        .padding(horizontal = MaterialTheme.spacing.medium)
                        // leaves room for the floating edit button
                        .padding(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
                ) {
                    // The title falls back from a non-blank merchant, to the note as plain text,
                    // to the category name.
                    TransactionHeroCard(
                        categoryIcon = details.categoryIcon,
                        categoryName = details.categoryName,
                        categoryColor = details.categoryColor,
                        merchantName = details.merchantName?.takeIf { it.isNotBlank() }
                            ?: Markdown.plainText(details.note).ifBlank { details.categoryName },
                        isCrAmount = details.type == "income",
                        sourceLabel = sourceLabel,
                        currency = currency,
                        amount = details.amount,
                    )
                    // Tapping the description or any detail row opens edit mode through the same
                    // reset path as the Edit button.
                    DescriptionCard(note = details.note, onClick = startEdit)
                    TransactionDetailsCard(
                        rows = detailRows,
                        onRowClick = startEdit,
                    )
                    // Shown only for SMS-sourced rows with a non-blank body; the expanded state
                    // resets when another transaction is shown.
                    if (isSms && !details.smsBody.isNullOrBlank()) {
                        SmsMessageCard(
                            smsBody = details.smsBody,
                            smsSender = details.smsSender,
                            expanded = smsExpanded,
                            onToggle = { smsExpanded = !smsExpanded },
                        )
                    }
                    // Split saves and removals go straight to the view model and do not wait for
                    // the edit-mode Save; opening a person passes this transaction's id along.
                    TransactionSplitSection(
                        split = selectedSplit,
                        people = debtPeople,
                        total = details.amount,
                        isExpense = details.type == "expense",
                        currency = currency,
                        onOpenPerson = { debtsViewModel.openDebtPersonFromTransaction(it, details.id) },
                        onSave = { viewModel.saveTransactionSplit(details.id, it) },
                        onRemove = { viewModel.removeTransactionSplit(details.id) },
                    )
                }
            }

            ExtendedFloatingActionButton(
                text = { Text("Edit") },
                icon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                onClick = startEdit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(MaterialTheme.spacing.medium),
            )
        }
    } else {
        // === EDIT MODE ===
        Column(modifier = Modifier.fillMaxSize()) {
            // The header back arrow in edit mode cancels, the same as the Cancel button.
            DetailHeader(
                title = "Edit",
                onBack = cancelEdit,
            )
            // Taking the remaining height with IME padding keeps the Save row above the soft
            // keyboard.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .imePadding()
                    .navigationBarsPadding(),
            ) {
                // Only this inner column scrolls, and its weight leaves the Save row pinned below
                // it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = MaterialTheme.spacing.medium)
                        .padding(bottom = MaterialTheme.spacing.large),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
                ) {
                    // The amount filter keeps only digits and dots, so "-5" becomes "5" and
                    // "1,000" becomes "1000"; repeated dots stay and make parsedAmount null.
                    EditTextFields(
                        isManual = isManual,
                        currency = currency,
                        amountText = amountText,
                        onAmountChange = { amountText = it.filter { c -> c.isDigit() || c == '.' } },
                        merchant = merchant,
                        onMerchantChange = { merchant = it },
                        onMerchantNext = { focusManager.moveFocus(FocusDirection.Down) },
                        onMerchantDone = { keyboardController?.hide(); focusManager.clearFocus() },
                    )

                    MarkdownField(
                        value = note,
                        onValueChange = { note = it },
                        label = "Description",
                        placeholder = "Add a description",
                    )

                    CategoryPicker(
                        categories = editCategories,
                        selectedCategoryId = categoryId,
                        onSelect = { categoryId = it },
                        filterType = details.type,
                    )

                    // Date, time and account are editable only for manual entries, matching the
                    // nulls Save sends for other sources.
                    if (isManual) {
                        EditDateTimeRow(
                            year = year, month = month, day = day,
                            hour = hour, minute = minute,
                            onDateClick = { showDatePicker = true },
                            onTimeClick = { showTimePicker = true },
                        )
                        AccountPicker(
                            accounts = accounts,
                            selectedAccountId = accountId,
                            onSelect = { accountId = it },
                        )
                    }

                    // Passed by position: the learn name, whether the source is SMS or statement,
                    // the current flag and its setter.
                    DetailToggles(
                        learnName,
                        isSms || isStatement,
                        learnMerchant,
                        { learnMerchant = it },
                    )
                }
                // Save row pinned at bottom
                Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = MaterialTheme.spacing.medium,
                                vertical = MaterialTheme.spacing.small,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
                    ) {
                        androidx.compose.material3.OutlinedButton(onClick = { haptics.click(); cancelEdit() }) {
                            Text("Cancel")
                        }
                        // Only manual entries validate the amount. Empty, unparseable or
                        // non-positive text gives a reject haptic and a snackbar and leaves edit
                        // mode open. Other sources send null for amount, date and account, and
                        // merchant and note are sent untrimmed. Learning is requested only when
                        // the name is non-empty, the same check canSave uses.
                        androidx.compose.material3.Button(
                            onClick = {
                                if (isManual && (parsedAmount == null || parsedAmount <= 0.0)) {
                                    haptics.reject()
                                    viewModel.showSnackbar("Enter a valid amount")
                                } else {
                                    haptics.confirm()
                                    focusManager.clearFocus()
                                    viewModel.saveTransactionEdits(
                                        details.id,
                                        merchant,
                                        note,
                                        categoryId,
                                        learnMerchant && learnName.isNotEmpty(),
                                        if (isManual) parsedAmount else null,
                                        if (isManual) isoDate else null,
                                        if (isManual) accountId else null,
                                    )
                                    // Leaves edit mode as soon as the save is requested; the view
                                    // then shows the stored values until the updated list arrives.
                                    editMode = false
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = canSave,
                        ) {
                            Text("Save")
                        }
                    }
                }
            }
        }
    }

    // Confirming hides the dialog, asks for the delete and then leaves the screen, so the effect
    // above never has to detect the missing row.
    if (showDelete) DeleteTransactionDialog(
        isManual = isManual,
        onConfirm = {
            haptics.reject()
            showDelete = false
            viewModel.deleteTransaction(details.id)
            onBack()
        },
        onDismiss = { showDelete = false },
    )
    // Picked values change only the drafts; nothing is saved until Save is pressed.
    if (showDatePicker) TransactionDatePickerDialog(
        year = year,
        month = month,
        day = day,
        onDismiss = { showDatePicker = false },
        onPicked = { y, m, d ->
            year = y
            month = m
            day = d
        },
    )
    // Like the date dialog, picking changes only the hour and minute drafts.
    if (showTimePicker) TransactionTimePickerDialog(
        hour = hour,
        minute = minute,
        onDismiss = { showTimePicker = false },
        onPicked = { h, min ->
            hour = h
            minute = min
        },
    )
}

/** Note/description card for view mode — tap to edit. */
@Composable
private fun DescriptionCard(note: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded card shape.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraLarge)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MaterialTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.extraSmall),
        ) {
            Text(
                "Description",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Whitespace-only notes count as empty and show a prompt in the primary color instead
            // of rendered markdown.
            if (note.isBlank()) {
                Text(
                    "Add a description",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                MarkdownText(note)
            }
        }
    }
}
