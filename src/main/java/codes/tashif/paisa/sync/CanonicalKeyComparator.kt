/*
 * Sorts map entries into ascending order of their String keys with compareValues, whatever the
 * value type.
 */
package codes.tashif.paisa.sync

/** Orders map entries by their key. */
internal class CanonicalKeyComparator<T : Any> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
