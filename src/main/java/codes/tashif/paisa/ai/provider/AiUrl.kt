package codes.tashif.paisa.ai.provider

import java.util.Locale

/**
 * A small URL parser that [BaseUrlSafety] uses to find the host a user-typed base URL would
 * connect to.
 */
internal data class AiUrl(
    val scheme: String,
    val username: String,
    val password: String,
    val host: String,
    val port: Int,
) {
    val isHttps: Boolean get() = scheme == "https"

    companion object {

        /** Parses [input], or null when it is not an `http`/`https` URL with a usable host and port. */
        fun parse(input: String): AiUrl? {
            val trimmed = input.trim()
            val schemeEnd = trimmed.indexOf(':').takeIf { it > 0 } ?: return null
            val scheme = trimmed.substring(0, schemeEnd).lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return null

            // Everything up to the first path / query / fragment delimiter is the authority.
            val afterScheme = trimmed.substring(schemeEnd + 1).trimStart('/')
            val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
            val authority = if (authorityEnd < 0) afterScheme else afterScheme.substring(0, authorityEnd)

            // The userinfo, if any, is everything before the LAST '@' (a password can itself hold '@').
            val userinfoEnd = authority.lastIndexOf('@')
            val userinfo = if (userinfoEnd >= 0) authority.substring(0, userinfoEnd) else ""
            val hostPort = if (userinfoEnd >= 0) authority.substring(userinfoEnd + 1) else authority

            val username = userinfo.substringBefore(':')
            val password = if (':' in userinfo) userinfo.substringAfter(':') else ""

            val (parsedHost, portText) = splitHostPort(hostPort) ?: return null
            val host = canonicalHost(parsedHost) ?: return null
            // An explicit port must be 1..65535; otherwise the scheme's default is used.
            val port = if (portText != null) {
                portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            } else if (scheme == "https") 443 else 80
            return AiUrl(scheme = scheme, username = username, password = password, host = host, port = port)
        }

        /** Splits `host`, `host:port`, or `[ipv6]:port` into (host, port). */
        private fun splitHostPort(hostPort: String): Pair<String, String?>? {
            return if (hostPort.startsWith('[')) {
                val close = hostPort.indexOf(']')
                if (close < 0) return null
                val host = hostPort.substring(0, close + 1)
                val rest = hostPort.substring(close + 1)
                val port = if (rest.isEmpty()) null else {
                    if (!rest.startsWith(':')) return null
                    rest.substring(1)
                }
                host to port
            } else {
                val colon = hostPort.lastIndexOf(':')
                if (colon < 0) hostPort to null else hostPort.substring(0, colon) to hostPort.substring(colon + 1)
            }
        }

        /** Lower-cased host, or null when it is empty or invalid. Brackets removed for IPv6. */
        private fun canonicalHost(raw: String): String? {
            if (raw.isEmpty()) return null
            return if (raw.startsWith('[')) {
                val inner = raw.substring(1, raw.length - 1).lowercase(Locale.ROOT)
                if (inner.isEmpty() || inner.count { it == ':' } < 2) return null
                // Reject anything but IPv6 hex digits, ':' and an embedded IPv4 tail's dots/digits.
                if (inner.any { !(it.isDigit() || it in 'a'..'f' || it == ':' || it == '.') }) return null
                inner
            } else {
                val host = raw.lowercase(Locale.ROOT)
                // Reject control characters and anything in INVALID_HOST_CHARS.
                if (host.any { it.code <= 0x1F || it.code == 0x7F || it in INVALID_HOST_CHARS }) return null
                host
            }
        }

        private const val INVALID_HOST_CHARS = " #%/:<>?@[\\]^|"
    }
}
