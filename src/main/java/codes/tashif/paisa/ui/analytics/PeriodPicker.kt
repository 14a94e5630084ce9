/*
 * Renders the analytics period control: tabs to switch between month, year and custom, plus a row
 * of arrows around the period label that report steps through onShift. For the custom kind it also
 * shows range editors. The caller owns the range: CustomRangeControls reads the custom pair and
 * reports every edit through onChange, and keeps only which dialog is open as local state. The
 * private helpers convert between local millis and the UTC-midnight day values the date range
 * picker uses. They also build the preset ranges that end on the current day.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import codes.tashif.paisa.ui.transaction.setCleared
import java.util.Calendar

/**
 * Direct-manipulation period control: a Month/Year/Custom switcher over [PillTabs], plus prev/next
 * arrows around the period label. Month and Year step a single period, with the next arrow disabled at
 * the current one. Custom is an arbitrary date range: when selected, quick "Last N days" presets appear
 * above a start→end chip that opens a [DateRangePicker] (dates) and From/To chips that open a
 * [TimePicker] (time of day), so both bounds keep their clock times.
 */
@Composable
fun PeriodPicker(
    kind: AnalyticsPeriod,
    label: String,
    canGoForward: Boolean,
    custom: Pair<Long, Long>,
    onKind: (AnalyticsPeriod) -> Unit,
    onShift: (Int) -> Unit,
    onCustom: (startMillis: Long, endMillisInclusive: Long) -> Unit,
) {
    val haptics = rememberHaptics()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        PillTabs(
            options = listOf("Month" to AnalyticsPeriod.MONTH, "Year" to AnalyticsPeriod.YEAR, "Custom" to AnalyticsPeriod.CUSTOM),
            selected = kind,
            onSelect = onKind,
            height = 52.dp,
        )
        // The range editors exist only while the custom kind is selected, so their dialog flags
        // are dropped when the user switches to month or year.
        if (kind == AnalyticsPeriod.CUSTOM) CustomRangeControls(custom, onCustom)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The left arrow passes 1 and the right arrow passes -1 to onShift; the caller decides
            // what a step of each sign means for the label. The click lambda is remembered per
            // haptics and onShift so it is not rebuilt on every recomposition.
            IconButton(onClick = remember(haptics, onShift) { { haptics.tick(); onShift(1) } }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous") }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Only this arrow is gated, by canGoForward; the left arrow is always enabled.
            IconButton(onClick = remember(haptics, onShift) { { haptics.tick(); onShift(-1) } }, enabled = canGoForward) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next") }
        }
    }
}

// DateRangePicker works in UTC-midnight millis; the app stores local boundaries. These convert between
// the two on the selected calendar day.
private fun toPickerDay(localMillis: Long): Long {
    // Only the local calendar date is kept; the clock time of localMillis is discarded. Any time
    // on the same local day maps to the same picker value.
    val local = PaisaCalendar.getInstance().apply { timeInMillis = localMillis }
    return PaisaCalendar.getUtcInstance().apply {
        setCleared(
            local.get(Calendar.YEAR),
            local.get(Calendar.MONTH),
            local.get(Calendar.DAY_OF_MONTH),
        )
    }.timeInMillis
}

/**
 * This is the reverse of toPickerDay. The UTC date the picker chose is rebuilt as a local time at
 * the given hour and minute. This keeps a bound's clock time when only its day changes.
 */
private fun fromPickerDay(utcDay: Long, hour: Int, minute: Int): Long {
    val picked = PaisaCalendar.getUtcInstance().apply { timeInMillis = utcDay }
    return PaisaCalendar.getInstance().apply {
        setCleared(
            picked.get(Calendar.YEAR),
            picked.get(Calendar.MONTH),
            picked.get(Calendar.DAY_OF_MONTH),
            hour,
            minute,
        )
    }.timeInMillis
}

/**
 * Keeps the local date and replaces the time of day, with seconds and millis zeroed. For example,
 * 14:37:12 with hour 9 and minute 5 becomes 09:05:00.000 on the same day.
 */
private fun withTime(localMillis: Long, hour: Int, minute: Int): Long =
    PaisaCalendar.getInstance().apply {
        timeInMillis = localMillis
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

private fun hourMinute(localMillis: Long): Pair<Int, Int> {
    val cal = PaisaCalendar.getInstance().apply { timeInMillis = localMillis }
    return cal.get(Calendar.HOUR_OF_DAY) to cal.get(Calendar.MINUTE)
}

/**
 * Builds an inclusive range of the given number of calendar days ending today. For days = 7 it
 * runs from 00:00 six days ago to 23:59 today. For days = 1 it runs from 00:00 to 23:59 today.
 */
private fun lastDays(days: Int): Pair<Long, Long> {
    val end = withTime(nowMillis(), 23, 59)
    val start = PaisaCalendar.getInstance().apply {
        timeInMillis = withTime(nowMillis(), 0, 0)
        // The start is stepped back days - 1 days because today counts as one of the days.
        add(Calendar.DAY_OF_MONTH, -(days - 1))
    }.timeInMillis
    return start to end
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun CustomRangeControls(custom: Pair<Long, Long>, onChange: (Long, Long) -> Unit) {
    val (startMillis, endMillis) = custom
    // null = closed, true = editing the start time, false = editing the end time.
    var showDatePicker by remember { mutableStateOf(false) }
    // The two flags are independent, but each open dialog closes itself by clearing its own flag.
    var timeEditing by remember { mutableStateOf<Boolean?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
            for ((label, days) in listOf("Today" to 1, "7 days" to 7, "30 days" to 30, "90 days" to 90)) {
                // The range is recomputed on every recomposition. A preset picked today stops
                // matching, and its chip is no longer shown as selected, once the current day
                // changes.
                val range = lastDays(days)
                FilterChip(
                    selected = custom == range,
                    onClick = remember(onChange, range) { { onChange(range.first, range.second) } },
                    label = { Text(label) },
                )
            }
        }
        // Tapping the date summary opens the range picker dialog below.
        AssistChip(
            onClick = remember { { showDatePicker = true } },
            label = {
                Text(
                    text = "${formatDate(startMillis, "d MMM yyyy")}  →  ${formatDate(endMillis, "d MMM yyyy")}",
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = {},
        )
        // The start/end clock times (00:00 and 23:59 for a preset) - tap either to adjust.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
        ) {
            // Each time chip records which bound is being edited; the dialog at the end of this
            // function reads that flag.
            AssistChip(onClick = remember { { timeEditing = true } }, label = { Text("From ${formatDate(startMillis, "h:mm a")}") }, modifier = Modifier.weight(1f), leadingIcon = {})
            AssistChip(onClick = remember { { timeEditing = false } }, label = { Text("To ${formatDate(endMillis, "h:mm a")}") }, modifier = Modifier.weight(1f), leadingIcon = {})
        }
    }

    if (showDatePicker) {
        // This state is remembered only while the dialog is shown, so each opening starts from the
        // current custom bounds.
        val drState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = toPickerDay(startMillis),
            initialSelectedEndDateMillis = toPickerDay(endMillis),
        )
        DatePickerDialog(
            onDismissRequest = remember { { showDatePicker = false } },
            confirmButton = {
                TextButton(
                    enabled = drState.selectedStartDateMillis != null,
                    onClick = remember(drState, startMillis, endMillis, onChange) { {
                        val startDay = drState.selectedStartDateMillis
                        if (startDay != null) {
                            // When only a start day is picked, the end falls on the same day,
                            // giving a one-day range.
                            val endDay = drState.selectedEndDateMillis ?: startDay
                            // The existing clock times are carried over to the new days. For
                            // example, a 09:30 start and an 18:00 end keep those times on whatever
                            // days are applied.
                            val (sh, sm) = hourMinute(startMillis)
                            val (eh, em) = hourMinute(endMillis)
                            onChange(fromPickerDay(startDay, sh, sm), fromPickerDay(endDay, eh, em))
                        }
                        // The dialog closes even if no start day was chosen, although the Apply
                        // button is disabled in that case.
                        showDatePicker = false
                    } },
                ) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = remember { { showDatePicker = false } }) { Text("Cancel") } },
        ) {
            DateRangePicker(state = drState, modifier = Modifier.weight(1f), title = {})
        }
    }

    // A null flag means no time dialog; true edits the start and false edits the end.
    timeEditing?.let { editingStart ->
        val (h, m) = hourMinute(if (editingStart) startMillis else endMillis)
        // Created in 12-hour mode to match the "h:mm a" labels on the chips. Each time the dialog
        // opens, the state is rebuilt from the chosen bound.
        val timeState = rememberTimePickerState(h, m, is24Hour = false)
        AlertDialog(
            onDismissRequest = remember { { timeEditing = null } },
            confirmButton = {
                TextButton(onClick = remember(editingStart, onChange, startMillis, timeState, endMillis) { {
                    // Only the edited bound changes, and only its hour and minute; the other bound
                    // is passed through unchanged.
                    if (editingStart) onChange(withTime(startMillis, timeState.hour, timeState.minute), endMillis)
                    else onChange(startMillis, withTime(endMillis, timeState.hour, timeState.minute))
                    timeEditing = null
                } }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = remember { { timeEditing = null } }) { Text("Cancel") } },
            title = { Text(if (editingStart) "Start time" else "End time") },
            text = { TimePicker(state = timeState) },
        )
    }
}
