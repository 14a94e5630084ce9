/*
 * Holds shared pieces of the transaction screens: the delete confirmation, the hero and detail
 * cards, the SMS card, the edit fields, and the date and time pickers. Dates take three forms
 * here: stored strings in yyyy-MM-dd'T'HH:mm:ss, separate fields with a 0-based month, and the
 * UTC-midnight millis used by the Material date picker. parseToCalendar, EditDateTimeRow and
 * TransactionDatePickerDialog convert between these forms. The composables keep no state of their
 * own and report every change through callbacks.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.ui.components.CategoryBadge
import codes.tashif.paisa.ui.components.SheetToggleCard
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/** A person link as the dialog yields it: an existing person by id, or a new one by [newName]. */
data class PersonLink(val personId: Int?, val newName: String?, val amount: Double)

/** Confirms deleting one transaction. SMS rows are soft-deleted, so a rescan won't bring them back. */
@Composable
fun DeleteTransactionDialog(isManual: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    /**
     * isManual only chooses the warning text; what confirm and dismiss do is left to the caller.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.Delete, null) },
        title = { Text("Delete transaction?") },
        text = {
            Text(
                if (isManual) "The account balance updates to match. This can't be undone."
                else "The account balance updates to match. It won't come back on a rescan.",
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Reads a stored `yyyy-MM-dd'T'HH:mm:ss` date (or its day part); now when it doesn't parse. */
fun parseToCalendar(date: String): PaisaCalendar {
    // A full timestamp is tried first, on just the first 19 characters, so any trailing fraction
    // or zone is ignored. If that fails, the first 10 characters are read as a plain day.
    val millis = parseDate(date.take(19), "yyyy-MM-dd'T'HH:mm:ss") ?: parseDate(date.take(10), "yyyy-MM-dd")
    // If both parses fail, the calendar keeps the current time, so a malformed string falls back
    // to now instead of failing.
    return PaisaCalendar.getInstance().apply { if (millis != null) timeInMillis = millis }
}

/** The rows of the details card: date, category, account, source and the reference when there is one. */
internal fun transactionDetailRows(
    details: TransactionWithDetails,
    date: String,
    sourceLabel: String,
    currency: String,
): List<DetailRowSpec> = listOfNotNull(
    DetailRowSpec(Icons.Rounded.CalendarMonth, "Date", date),
    DetailRowSpec(Icons.Rounded.Category, "Category", details.categoryName),
    DetailRowSpec(Icons.Rounded.AccountBalanceWallet, "Account", details.accountName),
    DetailRowSpec(Icons.Rounded.Info, "Source", sourceLabel),
    details.balanceAfter?.let { DetailRowSpec(Icons.Rounded.AccountBalanceWallet, "Balance after", formatMoney(currency, it)) },
    details.reference?.takeIf { it.isNotBlank() }?.let { DetailRowSpec(Icons.Rounded.Tag, "Reference", it) },
)

/**
 * Draws the large summary card: category badge, merchant, signed amount, and a "category · source"
 * caption. isCrAmount sets both the sign and the colour, green for credits and red otherwise.
 * Those colours switch to lighter tones when the background is dark.
 */
@Composable
fun TransactionHeroCard(
    categoryIcon: String?,
    categoryName: String,
    categoryColor: String?,
    merchantName: String,
    isCrAmount: Boolean,
    sourceLabel: String,
    currency: String,
    amount: Double,
) {
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(Modifier.fillMaxWidth().padding(MaterialTheme.spacing.large), horizontalAlignment = Alignment.CenterHorizontally) {
            CategoryBadge(categoryIcon, categoryName, categoryColor, size = 56.dp)
            Spacer(Modifier.size(MaterialTheme.spacing.small))
            Text(merchantName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            // The minus is a typographic minus sign, the same one the statement preview uses.
            Text(
                (if (isCrAmount) "+" else "−") + formatMoney(currency, amount),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = if (isCrAmount) incomeGreen else expenseRed,
            )
            Text("$categoryName · $sourceLabel", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Draws label/value rows as built by transactionDetailRows, which gives four to six rows. Every
 * row shares one click handler, so the caller cannot tell which row was tapped.
 */
@Composable
internal fun TransactionDetailsCard(rows: List<DetailRowSpec>, onRowClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(vertical = MaterialTheme.spacing.small)) {
            rows.forEach { row ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onRowClick)
                        .padding(horizontal = MaterialTheme.spacing.medium, vertical = MaterialTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(row.icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(MaterialTheme.spacing.small))
                    Text(row.label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                    Text(row.value, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

/**
 * Shows the SMS a transaction was read from. Tapping anywhere on the card calls onToggle, and the
 * caller owns the expanded flag.
 */
@Composable
fun SmsMessageCard(smsBody: String, smsSender: String?, expanded: Boolean, onToggle: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(MaterialTheme.spacing.medium)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Sms, null, Modifier.size(20.dp))
                Spacer(Modifier.width(MaterialTheme.spacing.small))
                // Without a sender, the header reads just "SMS".
                Text(smsSender?.let { "SMS from $it" } ?: "SMS", style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                Icon(if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, if (expanded) "Collapse" else "Expand")
            }
            // When collapsed, the body shows at most two lines; expanding removes the limit.
            Text(smsBody, style = MaterialTheme.typography.bodyMedium, maxLines = if (expanded) Int.MAX_VALUE else 2)
        }
    }
}

/** Amount (manual rows only) and merchant fields of the edit form. */
@Composable
fun EditTextFields(
    isManual: Boolean,
    currency: String,
    amountText: String,
    onAmountChange: (String) -> Unit,
    merchant: String,
    onMerchantChange: (String) -> Unit,
    onMerchantNext: () -> Unit,
    onMerchantDone: () -> Unit,
) {
    // Unlike the add form, this amount field does not filter input, so onAmountChange receives the
    // raw text.
    if (isManual) {
        OutlinedTextField(
            amountText, onAmountChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            prefix = { Text(currency) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
    // The merchant field asks the keyboard for Next. Both Next and Done actions are forwarded, so
    // the caller decides where focus goes.
    OutlinedTextField(
        merchant, onMerchantChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Merchant") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { onMerchantNext() }, onDone = { onMerchantDone() }),
        shape = MaterialTheme.shapes.extraLarge,
    )
}

/** Date and time buttons; [month] is 0-based as in [PaisaCalendar]. */
@Composable
fun EditDateTimeRow(year: Int, month: Int, day: Int, hour: Int, minute: Int, onDateClick: () -> Unit, onTimeClick: () -> Unit) {
    // This calendar is rebuilt from the fields on each recomposition, only to format them; nothing
    // is stored.
    val c = PaisaCalendar.getInstance().apply { setCleared(year, month, day, hour, minute) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
        OutlinedButton(onClick = onDateClick, modifier = Modifier.weight(1f)) {
            Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // The date shows the day without padding, a short month name and the full year. The
            // time below uses a 12-hour clock with AM/PM.
            Text(formatDate(c.timeInMillis, "d MMM yyyy"))
        }
        OutlinedButton(onClick = onTimeClick, modifier = Modifier.weight(1f)) {
            Icon(Icons.Rounded.Schedule, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(formatDate(c.timeInMillis, "h:mm a"))
        }
    }
}

/** The "always use this category" switch; shown once there is a merchant name to learn. */
@Composable
fun DetailToggles(learnName: String, imported: Boolean, learnMerchant: Boolean, onLearnChange: (Boolean) -> Unit) {
    // Nothing is drawn for an empty name, which is why callers pass trimmed text.
    if (learnName.isEmpty()) return
    // When imported is set, the subtitle also promises the category for future SMS and statement
    // rows.
    SheetToggleCard(
        title = "Always use this category",
        subtitle = if (imported) "Future SMS and statement rows from $learnName get it too" else "New transactions from $learnName get it",
        icon = Icons.Rounded.School,
        checked = learnMerchant,
        onCheckedChange = onLearnChange,
    )
}

/** Date picker; [month] is 0-based. The picker works in UTC midnight millis. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionDatePickerDialog(year: Int, month: Int, day: Int, onDismiss: () -> Unit, onPicked: (Int, Int, Int) -> Unit) {
    // Adding 1 turns the 0-based month into the 1-based text form, e.g. month 0 and day 5 give
    // "-01-05" after the year. Parsing in UTC yields the UTC-midnight millis the picker expects,
    // and a null result leaves it with no selection.
    val initial = parseDate("%04d-%02d-%02d".format(year, month + 1, day), "yyyy-MM-dd", utc = true)
    val state = rememberDatePickerState(initialSelectedDateMillis = initial)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { millis ->
                    val (y, m, d) = formatDate(millis, "yyyy-MM-dd", utc = true).split("-").map { it.toInt() }
                    // Formatting back in UTC keeps the chosen day from shifting in time zones
                    // behind UTC, and the month is made 0-based again. With no selection, OK just
                    // closes the dialog.
                    onPicked(y, m - 1, d)
                }
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionTimePickerDialog(hour: Int, minute: Int, onDismiss: () -> Unit, onPicked: (Int, Int) -> Unit) {
    // The state is seeded once from the incoming hour and minute; later changes to those arguments
    // do not reset it.
    val state = rememberTimePickerState(initialHour = hour, initialMinute = minute)
    // OK reports the picker's hour on a 0–23 scale and its minute, then closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPicked(state.hour, state.minute); onDismiss() }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimePicker(state) },
    )
}
