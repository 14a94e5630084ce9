/*
 * Gzip-compresses and decompresses whole byte arrays in memory.
 */
package codes.tashif.paisa.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Gzip via the platform codec. */
object Gzip {
    suspend fun compress(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing through use writes the gzip trailer before the buffer is read out.
        GZIPOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }

    suspend fun decompress(data: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
}
