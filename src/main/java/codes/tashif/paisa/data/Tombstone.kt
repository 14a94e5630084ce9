package codes.tashif.paisa.data

/** syncStamp value that marks a row as deleted; no live row carries it. */
object Tombstone {
    const val STAMP: Long = -1L
}
