/*
 * Checks the backup envelope both ways. A payload sealed with a password-derived key gets a header
 * marked encrypted and opens back byte for byte with that key, while a key from another password
 * throws WrongPasswordException. With a null key the header is marked unencrypted and the payload
 * opens without a key. Bytes with no backup header are refused by readHeader.
 */
package codes.tashif.paisa.backup

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupCryptoTest {
    private val payload = "accounts and transactions".encodeToByteArray()

    @Test
    fun sealedBackupOpensOnlyWithItsPassword() = runBlocking<Unit> {
        // The 1_000 iterations keep key derivation quick in the test.
        val key = BackupCrypto.deriveKey("secret".toCharArray(), BackupCrypto.newSalt(), 1_000)
        val sealed = BackupCrypto.seal(payload, key)
        val header = BackupCrypto.readHeader(sealed)
        assertTrue(header.encrypted)
        assertArrayEquals(payload, BackupCrypto.open(sealed, header, key))

        // The wrong key reuses the salt and iteration count read back from the header, so the
        // password is the only thing that differs.
        val wrong = BackupCrypto.deriveKey("guess".toCharArray(), header.salt!!, header.iterations)
        assertThrows(BackupCrypto.WrongPasswordException::class.java) {
            runBlocking { BackupCrypto.open(sealed, header, wrong) }
        }
    }

    @Test
    fun plainBackupOpensWithoutKeyAndStrangerBytesAreRefused() = runBlocking<Unit> {
        val sealed = BackupCrypto.seal(payload, null)
        val header = BackupCrypto.readHeader(sealed)
        assertFalse(header.encrypted)
        assertArrayEquals(payload, BackupCrypto.open(sealed, header, null))
        assertThrows(BackupCrypto.NotABackupException::class.java) {
            BackupCrypto.readHeader("not a backup at all".encodeToByteArray())
        }
    }
}
