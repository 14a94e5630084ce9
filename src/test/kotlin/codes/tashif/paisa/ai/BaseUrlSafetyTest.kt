/*
 * Checks BaseUrlSafety: HTTPS and plain HTTP to loopback, private or localhost addresses pass,
 * while public HTTP, embedded credentials, other schemes and malformed hosts fail.
 */
package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.provider.BaseUrlSafety
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseUrlSafetyTest {
    @Test
    fun httpsAndLocalHttpPassPublicHttpAndCredentialsDont() {
        // check returns the URL with its trailing slash removed.
        assertEquals("https://api.example.com/v1", BaseUrlSafety.check("https://api.example.com/v1/"))
        listOf("http://127.0.0.1:8080/v1", "http://10.0.2.2:8317/v1", "http://192.168.1.20:1234/v1", "http://localhost/v1", "http://[::1]:80")
            .forEach { assertTrue(it, BaseUrlSafety.isSafe(it)) }
        listOf("http://example.com/v1", "http://8.8.8.8/v1", "https://user:pw@api.example.com", "ftp://127.0.0.1", "https://bad host/v1")
            .forEach { assertFalse(it, BaseUrlSafety.isSafe(it)) }
    }
}
