package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.platform.PaisaCalendar

/**
 * Move to a date, keeping the time-of-day. The day is reset to 1 first so a
 * shorter target month doesn't roll the date over.
 */
fun PaisaCalendar.setDate(year: Int, month: Int, day: Int) {
    set(5, 1) // day of month
    set(1, year) // year
    set(2, month) // month
    set(5, day) // day of month
}

/** Move to a date at the given time-of-day, with seconds and milliseconds cleared. */
fun PaisaCalendar.setCleared(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0) {
    // Seconds and milliseconds are zeroed so two times set to the same minute compare equal.
    setDate(year, month, day)
    set(11, hour) // hour of day
    set(12, minute) // minute
    set(13, 0) // second
    set(14, 0) // millisecond
}
