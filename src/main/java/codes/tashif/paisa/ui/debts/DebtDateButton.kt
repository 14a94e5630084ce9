/*
 * Shows a debt entry's stored date string as a readable date on a button and lets the user change
 * it with a Material 3 date picker dialog. The string is parsed into a calendar that is remembered
 * for each input value, and tapping the button sets a local flag that shows the dialog. The picker
 * works in UTC, so the local year, month and day are moved into a UTC calendar to seed it. The
 * confirmed UTC date is copied onto a clone of the entry's calendar, formatted in the stored
 * pattern and passed to onChange. The caller owns the string.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import codes.tashif.paisa.R
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.ui.theme.spacing
import codes.tashif.paisa.ui.transaction.setCleared
import codes.tashif.paisa.ui.transaction.setDate

/** Date format stored on a debt entry. */
private const val ISO = "yyyy-MM-dd'T'HH:mm:ss"

/** "Now" in the stored debt date format. */
fun nowEntryDate(): String =
        formatDate(nowMillis(), ISO, machine = true)

/**
 * A compact date button for debt forms: shows the entry date and opens the Material 3 date picker
 * on tap.
 */
@Composable
fun DebtDateButton(
        iso: String,
        onChange: (String) -> Unit,
        modifier: Modifier = Modifier
) {
    var open by remember { mutableStateOf(false) }
    // Keyed on iso, so a new value from the caller is parsed again. If parsing returns null, the
    // calendar keeps whatever getInstance set.
    val calendar =
            remember(iso) {
                val calendar = PaisaCalendar.getInstance()
                // Parse the date and time portion (first 19 characters) of the stored value.
                parseDate(iso.take(19), ISO, machine = true)
                        ?.let { calendar.timeInMillis = it }
                calendar
            }
    OutlinedButton(onClick = { open = true }, modifier = modifier.fillMaxWidth()) {
        Icon(Icons.Rounded.CalendarMonth, contentDescription = null)
        Spacer(Modifier.width(MaterialTheme.spacing.smaller))
        // Only the date is shown, although the stored value also holds a time.
        Text(formatDate(calendar.timeInMillis, "EEE, d MMM yyyy"))
    }
    if (open) {
        // Seed the picker from the selected calendar date in UTC
        // (fields: 1 = year, 2 = month, 5 = day of month).
        val seed = PaisaCalendar.getUtcInstance()
        // The picker's initial selection is read as UTC millis, so passing local millis could
        // preselect the wrong day. For example, 00:30 on the 5th at UTC+5:30 is 19:00 on the 4th
        // in UTC.
        seed.setCleared(calendar.get(PaisaCalendar.YEAR), calendar.get(PaisaCalendar.MONTH), calendar.get(PaisaCalendar.DAY_OF_MONTH))
        val utcMillis = seed.timeInMillis

        // This state is remembered only while the dialog is open. Closing it discards the state,
        // so reopening seeds it again from the current calendar.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = utcMillis)
        DatePickerDialog(
                onDismissRequest = { open = false },
                confirmButton = {
                    TextButton(
                            onClick = {
                                val picked = pickerState.selectedDateMillis
                                if (picked != null) {
                                    // The selection is read back in UTC so the year, month and day
                                    // match the day the user tapped.
                                    val utc = PaisaCalendar.getUtcInstance()
                                    utc.timeInMillis = picked
                                    val next = calendar.clone()
                                    // Apply the picked date to a copy of the entry's calendar.
                                    next.setDate(
                                            utc.get(PaisaCalendar.YEAR),
                                            utc.get(PaisaCalendar.MONTH),
                                            utc.get(PaisaCalendar.DAY_OF_MONTH)
                                    )
                                    // The value is written with the same pattern and machine flag
                                    // used for parsing, so it can be parsed again on the next
                                    // composition. If nothing is selected, no change is sent, but
                                    // the dialog still closes.
                                    onChange(
                                            formatDate(
                                                    next.timeInMillis,
                                                    ISO,
                                                    machine = true
                                            )
                                    )
                                }
                                open = false
                            }
                    ) { Text(stringResource(R.string.action_save)) }
                },
                dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.action_cancel)) } }
        ) { DatePicker(state = pickerState) }
    }
}
