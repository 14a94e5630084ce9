package codes.tashif.paisa.export

/**
 * Byte sink that export output is written to.
 */
interface ExportSink {
    suspend fun write(bytes: ByteArray)
    /**
     * close does not suspend, so cleanup code outside a coroutine can call it.
     */
    fun close()
}
