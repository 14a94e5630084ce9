package codes.tashif.paisa.backup

import java.io.IOException

/**
 * Backup "envelope": the framing, not the payload. Unencrypted backup bytes are
 * magic + version + flags and then the payload; encrypted ones carry the AES key's
 * salt, iteration count and AES-GCM iv ahead of the sealed payload, and the magic
 * through those fields is also the GCM's AAD.
 */
object BackupCrypto {

    /**
     * readHeader refuses any version byte above this one, so files from newer versions are
     * rejected and lower versions are accepted.
     */
    private const val VERSION = 1

    private const val FLAG_ENCRYPTED = 0x01

    const val SALT_BYTES = 16

    private const val IV_BYTES = 12

    /** PBKDF2-HMAC-SHA256 iterations for new keys; the iteration count rides in the header. */
    const val DEFAULT_ITERATIONS = 210_000

    /** Iteration counts above this are treated as a corrupt header. */
    private const val MAX_ITERATIONS = 5_000_000

    private val MAGIC = "PAISABAK".encodeToByteArray()

    /** Magic, version and flags: everything before an unencrypted file's payload. */
    private val PLAIN_HEADER_BYTES = MAGIC.size + 2

    /**
     * 8 magic + version + flags + 16 salt + 4 iterations + 12 iv = 42 bytes.
     */
    private val ENCRYPTED_HEADER_BYTES = MAGIC.size + 2 + SALT_BYTES + 4 + IV_BYTES

    fun newSalt(): ByteArray = Crypto.randomBytes(SALT_BYTES)

    /**
     * Key material for one backup password. Kept together so callers never
     * pair a key with a salt other than the one it was derived from; deriving
     * costs [iterations] of PBKDF2.
     */
    data class DerivedKey(
        val key: ByteArray,
        val salt: ByteArray,
        val iterations: Int,
    ) {
        /** Whether this key can open files framed with [header]'s parameters. */
        fun matches(header: Header): Boolean =
            header.salt != null && header.salt.contentEquals(salt) && header.iterations == iterations

        // Arrays compare by identity, so the data-class equals is overridden to compare contents.
        override fun equals(other: Any?): Boolean =
            other is DerivedKey &&
                key.contentEquals(other.key) &&
                salt.contentEquals(other.salt) &&
                iterations == other.iterations

        // Salt is left out, which stays consistent with equals because equal keys still hash
        // equally.
        override fun hashCode(): Int = key.contentHashCode() * 31 + iterations
    }

    /** Derives the key for [password] with PBKDF2-SHA256 over [salt] and [iterations]. */
    suspend fun deriveKey(
        password: CharArray,
        salt: ByteArray,
        iterations: Int = DEFAULT_ITERATIONS,
    ): DerivedKey = DerivedKey(
        key = Crypto.pbkdf2Sha256(password.concatToString(), salt, iterations),
        salt = salt.copyOf(),
        iterations = iterations,
    )

    /** Frames [payload] into a backup file; [key] null leaves it unencrypted. */
    suspend fun seal(payload: ByteArray, key: DerivedKey?): ByteArray {
        val plainHeader = MAGIC + byteArrayOf(VERSION.toByte(), (if (key != null) FLAG_ENCRYPTED else 0).toByte())
        if (key == null) return plainHeader + payload
        // The same key is reused across seals, and GCM must never repeat an iv under one key, so
        // each seal draws a fresh one.
        val iv = Crypto.randomBytes(IV_BYTES)
        val iterations = key.iterations
        // Iterations are stored big-endian. For example, 210_000 (0x00033450) is written as 00 03
        // 34 50.
        val header = plainHeader + key.salt + byteArrayOf(
            (iterations ushr 24).toByte(),
            (iterations ushr 16).toByte(),
            (iterations ushr 8).toByte(),
            iterations.toByte(),
        ) + iv
        // The whole header is the AAD, so a changed salt, iteration count or iv makes decryption
        // fail.
        return header + Crypto.aesGcmEncrypt(key.key, iv, header, payload)
    }

    /** The plaintext framing of a backup file: inspectable without the password. */
    class Header(
        val encrypted: Boolean,
        val salt: ByteArray?,
        val iterations: Int,
        val iv: ByteArray?,
        /** The magic-through-iv bytes: the exact AAD the GCM checks. */
        val bytes: ByteArray,
    )

    /** Reads the framing out of [data]; says whether it is a backup at all and whether it needs a password. */
    fun readHeader(data: ByteArray): Header {
        if (data.size < PLAIN_HEADER_BYTES || !data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw NotABackupException("Not a Paisa backup or sync file")
        }
        /**
         * Masking keeps version bytes 0x80 and above at 128..255 instead of letting them go
         * negative and pass.
         */
        if ((data[MAGIC.size].toInt() and 0xFF) > VERSION) {
            throw NotABackupException("This file needs a newer version of Paisa")
        }
        /**
         * Only the lowest bit is read; the other flag bits are ignored.
         */
        val encrypted = (data[MAGIC.size + 1].toInt() and FLAG_ENCRYPTED) != 0
        if (!encrypted) return Header(false, null, 0, null, data.copyOfRange(0, PLAIN_HEADER_BYTES))
        /**
         * Checked before any field is read, so the copies below cannot run past the end.
         */
        if (data.size < ENCRYPTED_HEADER_BYTES) throw NotABackupException("File is truncated")

        var at = PLAIN_HEADER_BYTES
        val salt = data.copyOfRange(at, at + SALT_BYTES)
        at += SALT_BYTES
        /**
         * This mirrors the big-endian write in seal.
         */
        val iterations = ((data[at].toInt() and 0xFF) shl 24) or
            ((data[at + 1].toInt() and 0xFF) shl 16) or
            ((data[at + 2].toInt() and 0xFF) shl 8) or
            (data[at + 3].toInt() and 0xFF)
        at += 4
        // A garbage iteration count would otherwise reach PBKDF2 unchecked.
        if (iterations !in 1..MAX_ITERATIONS) throw NotABackupException("File header is invalid")
        val iv = data.copyOfRange(at, at + IV_BYTES)
        return Header(true, salt, iterations, iv, data.copyOfRange(0, ENCRYPTED_HEADER_BYTES))
    }

    /**
     * Opens a backup file behind [header]: strips it off, and decrypts when needed.
     * A null [key] opens an unencrypted file; an encrypted file opens only under the
     * key that was derived from its own salt and iteration count, because those come
     * from the file's header and the key from the password: derive with the wrong
     * parameters and this is simply the wrong password.
     */
    @Throws(WrongPasswordException::class)
    suspend fun open(data: ByteArray, header: Header, key: DerivedKey?): ByteArray {
        // For an encrypted file this is the ciphertext with its GCM tag attached.
        val payload = data.copyOfRange(header.bytes.size, data.size)
        if (!header.encrypted) return payload
        // This throws IllegalArgumentException, not one of the IOExceptions below.
        requireNotNull(key) { "An encrypted file needs a key" }
        // A failed tag check cannot tell a wrong password from a corrupt file. iv is non-null
        // whenever encrypted is true.
        return Crypto.aesGcmDecrypt(key.key, header.iv!!, header.bytes, payload)
            ?: throw WrongPasswordException()
    }

    /** Thrown on restore when the password is wrong or the encrypted file is corrupt. */
    class WrongPasswordException : IOException("Wrong backup password")

    /** Thrown when the bytes handed to restore are not one of our backup files. */
    class NotABackupException(message: String) : IOException(message)
}
