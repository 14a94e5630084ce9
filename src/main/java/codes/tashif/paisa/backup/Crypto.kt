/*
 * Derives keys from passwords with PBKDF2-HMAC-SHA256 and seals or opens data with AES-GCM using
 * JCE. The AES key, IV and associated data all come from the caller. Encryption and decryption
 * build their cipher through the same private helper, so the tag length and AAD handling match.
 * Decryption returns null instead of throwing when it hits a security failure.
 */
package codes.tashif.paisa.backup

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Crypto primitives backed by the platform JCE. */
object Crypto {
    private val random = SecureRandom()
    private const val TAG_BITS = 128

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    suspend fun pbkdf2Sha256(password: String, salt: ByteArray, iterations: Int): ByteArray {
        // 256 is the derived key length in bits, so the result is a 32-byte key.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This clears the spec's password copy even when derivation throws.
            spec.clearPassword()
        }
    }

    suspend fun aesGcmEncrypt(
        key: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        plain: ByteArray,
    ): ByteArray = cipher(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(plain)

    /** Null on any security failure, such as a failed authentication tag from a wrong key. */
    suspend fun aesGcmDecrypt(
        key: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        sealed: ByteArray,
    ): ByteArray? = try {
        cipher(Cipher.DECRYPT_MODE, key, iv, aad).doFinal(sealed)
    } catch (_: GeneralSecurityException) {
        null
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            // The decrypting side must pass the same AAD bytes, or the tag check fails.
            updateAAD(aad)
        }
}
