package codes.tashif.paisa.data.repository

import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis

/** The current local time as yyyy-MM-dd'T'HH:mm:ss, the fixed-width form stored dates use. */
fun nowIso(): String = formatDate(nowMillis(), "yyyy-MM-dd'T'HH:mm:ss")
