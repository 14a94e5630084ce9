package codes.tashif.paisa.backup

import io.ktor.http.encodeURLParameter

/**
 * Decides how a request reaches the Nextcloud server — see [Direct] /
 * [proxy].
 */
fun interface NextcloudTransport {
    /** Maps [target] to the URL to fetch plus headers to send with it. */
    fun route(target: String): Pair<String, Map<String, String>>

    /**
     * For proxy "p/" and target "a?b=c" the URL is "p/?target=a%3Fb%3Dc"; trailing slashes are
     * trimmed so exactly one separates them.
     */
    companion object {
        /** Sends requests straight to the target. */
        val Direct = NextcloudTransport { target -> target to emptyMap() }

        /**
         * Routes every request through [proxy], passing the original URL
         * as the `target` query parameter.
         */
        fun proxy(proxy: String): NextcloudTransport = NextcloudTransport { target ->
            "${proxy.trimEnd('/')}/?target=${target.encodeURLParameter()}" to emptyMap()
        }
    }
}
