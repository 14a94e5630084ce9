/*
 * Decides whether a picked file is an image and turns it into a Base64 payload for the model.
 * isImage checks the MIME type, then the name's extension. read loads at most 15 MB off the main
 * thread. Small JPEG, PNG and WebP files are sent as they are; anything else is decoded at a
 * power-of-two sample size, scaled so its longer side is at most 2048 px, and re-encoded as JPEG
 * at quality 85.
 */
package codes.tashif.paisa.statement

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmImage
import codes.tashif.paisa.ai.aiIoDispatcher
import java.io.ByteArrayOutputStream
import kotlin.io.encoding.Base64
import kotlinx.coroutines.withContext

/** Reads a picked photo for the model: small JPEG/PNG/WebP files go as they are, others are scaled to a JPEG. */
object StatementImageReader {
    /**
     * Lower than the StatementSource default, so readBytes throws StatementFileTooLargeException
     * for photos over 15 MB.
     */
    private const val MAX_BYTES = 15 * 1024 * 1024
    private const val MAX_SIDE = 2048
    private const val PASS_THROUGH_BYTES = 4 * 1024 * 1024
    private val EXTENSIONS = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
        "gif" to "image/gif", "heic" to "image/heic", "heif" to "image/heif", "bmp" to "image/bmp",
    )

    fun isImage(source: StatementSource): Boolean = mimeOf(source) != null

    /**
     * The MIME type counts only when it starts with "image/". A name without a dot looks up "",
     * which has no entry.
     */
    private fun mimeOf(source: StatementSource): String? =
        source.mimeType?.lowercase()?.takeIf { it.startsWith("image/") }
            ?: EXTENSIONS[source.name?.substringAfterLast('.', "")?.lowercase()]

    suspend fun read(source: StatementSource): LlmImage = withContext(aiIoDispatcher) {
        val bytes = source.readBytes(MAX_BYTES)?.takeIf { it.isNotEmpty() }
            ?: throw LlmException("Couldn't open this image")
        val mime = mimeOf(source) ?: "image/jpeg"
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds pass reads only the size. When it can't read one, outWidth is not positive,
        // and a file under 4 MB with an allowed type still goes as it is.
        val small = bounds.outWidth in 1..MAX_SIDE && bounds.outHeight in 1..MAX_SIDE
        if ((small || bounds.outWidth <= 0) && bytes.size <= PASS_THROUGH_BYTES &&
            mime in setOf("image/jpeg", "image/png", "image/webp")
        ) {
            return@withContext LlmImage(mime, Base64.encode(bytes))
        }
        var sample = 1
        // For an 8000 px side, 8000/2 = 4000 ≥ 2048 sets the sample to 2. Then 8000/4 = 2000 stops
        // the loop, so the decode is about 4000 px and the scaling below finishes the job.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw LlmException("Couldn't read this image")
        // scale is capped at 1, so images are only ever shrunk, never enlarged.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        LlmImage("image/jpeg", Base64.encode(out.toByteArray()))
    }
}
