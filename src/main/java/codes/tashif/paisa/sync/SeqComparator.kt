/*
 * Sorts parsed sync files, each paired with any value, by ascending sequence number and ignores
 * the device id.
 */
package codes.tashif.paisa.sync

/** Orders by sequence number. */
internal class SeqComparator<T : Any> : Comparator<Pair<SyncFileNames.Parsed, T>> {
    override fun compare(a: Pair<SyncFileNames.Parsed, T>, b: Pair<SyncFileNames.Parsed, T>): Int =
        compareValues(a.first.seq, b.first.seq)
}
