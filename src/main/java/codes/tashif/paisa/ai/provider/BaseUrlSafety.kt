package codes.tashif.paisa.ai.provider

import java.util.Locale

/**
 * A user-supplied base URL becomes an outbound connection and may carry an API key, so it must
 * be https. A plain http:// base is only allowed for the device itself or the local network
 * (loopback, RFC1918, link-local, CGNAT, IPv6 unique-local and link-local).
 *
 * The check is shape/host based and does NOT resolve DNS, so it cannot stop a public hostname that
 * points at a private address.
 */
object BaseUrlSafety {

    /** Thrown when a base URL is not an allowed endpoint. The message is user-facing. */
    class UnsafeUrlException(message: String) : IllegalArgumentException(message)

    /**
     * Returns the trimmed base URL when it is an allowed target, throwing [UnsafeUrlException]
     * otherwise.
     */
    fun check(input: String): String {
        val base = input.trim().trimEnd('/')
        if (base.isEmpty()) throw UnsafeUrlException("Base URL is required.")

        if (!base.startsWith("http://", ignoreCase = true) && !base.startsWith("https://", ignoreCase = true)) {
            throw UnsafeUrlException("Base URL must start with https://")
        }

        val url = AiUrl.parse(base)
            ?: throw UnsafeUrlException("Base URL isn't valid. Use a full URL like https://api.example.com/v1")

        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw UnsafeUrlException("Don't put a user name or password in the base URL.")
        }

        if (!url.isHttps && !isLocalHost(url.host)) {
            throw UnsafeUrlException(
                "http only works for this device or your local network. " +
                    "Use https so your key isn't sent in plain text.",
            )
        }
        return base
    }

    /** Convenience: whether [input] is an allowed target, without throwing. */
    fun isSafe(input: String): Boolean = runCatching { check(input) }.isSuccess

    /** True for localhost names, loopback, RFC1918 private ranges, CGNAT, and local IPv6. */
    fun isLocalHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        val stripped = h.removePrefix("[").removeSuffix("]")
        if (stripped == "localhost" || stripped.endsWith(".localhost")) return true

        val v4 = ipv4(stripped)
        if (v4 != null) return isPrivateIpv4(v4)

        if (':' in stripped) return isLocalIpv6(stripped)

        return false
    }

    private fun ipv4(host: String): IntArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        return IntArray(4) { i ->
            val p = parts[i]
            if (p.isEmpty() || p.length > 3 || p.any { !it.isDigit() }) return null
            val n = p.toInt()
            if (n !in 0..255) return null
            n
        }
    }

    private fun isPrivateIpv4(o: IntArray): Boolean {
        val a = o[0];
        val b = o[1]
        if (a == 127) return true // loopback 127.0.0.0/8
        if (a == 10) return true // RFC1918 10.0.0.0/8
        if (a == 172 && b in 16..31) return true // RFC1918 172.16.0.0/12
        if (a == 192 && b == 168) return true // RFC1918 192.168.0.0/16
        if (a == 169 && b == 254) return true // link-local 169.254.0.0/16
        if (a == 100 && b in 64..127) return true // CGNAT/tailnet 100.64.0.0/10
        return false
    }

    private fun isLocalIpv6(host: String): Boolean {
        if (host == "::1") return true
        val firstGroup = host.substringBefore(':')
        if (firstGroup.isEmpty()) return false
        val prefix = firstGroup.toIntOrNull(16) ?: return false
        if (prefix and 0xFE00 == 0xFC00) return true // ULA fc00::/7
        if (prefix and 0xFFC0 == 0xFE80) return true // link-local fe80::/10
        return false
    }
}
