/*
 * Shows the add-transaction sheet with a Manual/AI tab switch; the manual side keeps the whole
 * form in local Compose state until it is saved. ManualAddForm reads categories, accounts, people
 * and settings from TransactionViewModel. On every recomposition it derives the amount, the
 * account and the split shares, and it enables saving only when all of them resolve. Saving builds
 * a timestamp from the picked date fields, passes everything to addTransaction in one call, then
 * closes the sheet.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.ui.components.AccountPicker
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.CategoryPicker
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.components.markdown.MarkdownField
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.quickadd.AiAddContent
import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * The add sheet: a manual form (type, amount, merchant, note, category, account, date and time,
 * and the optional split or person link) and the AI tab, which drafts rows from a note, photos,
 * files or voice. [onOpenAi] leaves for the AI settings when no model is set up.
 */
@Composable
fun AddTransactionSheet(
    onDismiss: () -> Unit,
    onOpenAi: () -> Unit,
    viewModel: TransactionViewModel = koinViewModel(),
) {
    // The manual form remembers its fields inside its own branch. Switching to AI drops them, so
    // coming back starts an empty form.
    var aiTab by remember { mutableStateOf(false) }
    AdaptiveSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = MaterialTheme.spacing.medium)) {
            PillTabs(listOf("Manual" to false, "AI" to true), aiTab, { aiTab = it })
            if (aiTab) AiAddTab(onDismiss, onOpenAi) else ManualAddForm(viewModel, onDismiss)
        }
    }
}

@Composable
private fun AiAddTab(onDismiss: () -> Unit, onOpenAi: () -> Unit) {
    // The view model is obtained only when the AI tab is first composed, not when the sheet opens.
    val ai: AiAddViewModel = koinViewModel()
    AiAddContent(ai, onOpenAi = onOpenAi, onSaved = onDismiss)
}

@Composable
private fun ColumnScope.ManualAddForm(viewModel: TransactionViewModel, onDismiss: () -> Unit) {
    val categories by viewModel.categories.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val people by viewModel.debtPeople.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // The rupee sign stands in while settings are still null.
    val currency = settings?.currency ?: "₹"
    val haptics = rememberHaptics()

    var type by remember { mutableStateOf("expense") }
    var amountText by remember { mutableStateOf("") }
    var merchant by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var pickedAccountId by remember { mutableStateOf<Int?>(null) }
    var rememberMerchant by remember { mutableStateOf(false) }
    // Date and time start at the moment the form is first composed. They are kept as separate
    // ints, with a 0-based month, so the date and time dialogs can each change their own part.
    val now = remember { PaisaCalendar.getInstance() }
    var year by remember { mutableIntStateOf(now.get(PaisaCalendar.YEAR)) }
    var month by remember { mutableIntStateOf(now.get(PaisaCalendar.MONTH)) }
    var day by remember { mutableIntStateOf(now.get(PaisaCalendar.DAY_OF_MONTH)) }
    var hour by remember { mutableIntStateOf(now.get(PaisaCalendar.HOUR_OF_DAY)) }
    var minute by remember { mutableIntStateOf(now.get(PaisaCalendar.MINUTE)) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    val split = rememberAddSplitState()

    // The default account stands until one is picked.
    val accountId = pickedAccountId ?: (accounts.firstOrNull { it.isDefault } ?: accounts.firstOrNull())?.id
    val isExpense = type == "expense"
    // Text that does not parse, or that parses to zero or less, gives null and keeps saving
    // disabled, e.g. "0", "1.2.3" or "".
    val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 }
    // The split is asked for shares only once there is a positive amount. A null result means the
    // split cannot be met for this amount.
    val shares = amount?.let { split.shares(isExpense, it) }
    val canSave = amount != null && categoryId != null && accountId != null && shares != null

    Column(
        Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(top = MaterialTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
    ) {
        PillTabs(listOf("Expense" to "expense", "Income" to "income"), type, {
            type = it
            // A category of the other type no longer fits.
            if (categories.firstOrNull { c -> c.id == categoryId }?.type != it) categoryId = null
        })
        OutlinedTextField(
            amountText, { text -> amountText = text.filter { it.isDigit() || it == '.' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            prefix = { Text(currency) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = MaterialTheme.shapes.extraLarge,
        )
        OutlinedTextField(
            merchant, { merchant = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Merchant") },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
        MarkdownField(value = note, onValueChange = { note = it }, label = "Note", placeholder = "Add a note")
        // The picker offers only categories whose type matches the current expense or income
        // choice.
        CategoryPicker(categories, categoryId, { categoryId = it }, filterType = type)
        // A pick writes pickedAccountId, which from then on overrides the default account.
        AccountPicker(accounts, accountId, { pickedAccountId = it })
        EditDateTimeRow(year, month, day, hour, minute, onDateClick = { showDatePicker = true }, onTimeClick = { showTimePicker = true })
        // The merchant is passed trimmed, so a name of spaces alone hides the toggle. The false
        // argument picks the wording for a new manual row.
        DetailToggles(merchant.trim(), false, rememberMerchant, { rememberMerchant = it })
        // A scanned total is written over the amount text. It then goes through the same parsing
        // as typed input.
        AddTransactionSplitSection(
            state = split,
            isExpense = isExpense,
            people = people,
            amountText = amountText,
            currency = currency,
            onScannedTotal = { amountText = formatPlain(it) },
        )
    }
    // The split's explanation is shown when an amount and category are set but no shares came
    // back.
    if (!canSave && amount != null && categoryId != null && shares == null) {
        Text(split.problem(isExpense, amount), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The !! operators below rely on enabled = canSave, which requires amount, category, account
    // and shares all to be non-null before a click can happen. The stored date uses the same
    // pattern that parseToCalendar reads back.
    Button(
        onClick = {
            haptics.confirm()
            val date = PaisaCalendar.getInstance().apply { setCleared(year, month, day, hour, minute) }
            viewModel.addTransaction(
                amount = amount!!,
                type = type,
                categoryId = categoryId!!,
                accountId = accountId!!,
                note = note.trim(),
                transactionDate = formatDate(date.timeInMillis, "yyyy-MM-dd'T'HH:mm:ss"),
                merchantName = merchant,
                rememberMerchant = rememberMerchant,
                debtShares = shares!!,
            )
            onDismiss()
        },
        enabled = canSave,
        modifier = Modifier.fillMaxWidth().padding(vertical = MaterialTheme.spacing.small).height(56.dp),
        shape = MaterialTheme.shapes.extraLarge,
    ) { Text(if (isExpense) "Add expense" else "Add income", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }

    // Both dialogs write straight back into the form's fields. The date dialog already returns a
    // 0-based month, matching how the fields store it.
    if (showDatePicker) TransactionDatePickerDialog(year, month, day, onDismiss = { showDatePicker = false }, onPicked = { y, m, d ->
        year = y; month = m; day = d
    })
    if (showTimePicker) TransactionTimePickerDialog(hour, minute, onDismiss = { showTimePicker = false }, onPicked = { h, m ->
        hour = h; minute = m
    })
}
