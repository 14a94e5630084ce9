/*
 * Holds a labeled date window and tests dates against it as strings.
 */
package codes.tashif.paisa.ui.analytics

class Bucket(val start: String, val end: String, val label: String, val tip: String) {
    fun contains(date: String): Boolean {
        val d = normalizeDate(date)
        // Start is inclusive and end exclusive, so adjacent buckets never overlap.
        return d >= start && d < end
    }
}
