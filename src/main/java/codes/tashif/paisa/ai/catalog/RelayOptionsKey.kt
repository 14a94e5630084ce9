package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.provider.RouteMode

/** Cache key for relay options: endpoint, model and requested route mode. */
data class RelayOptionsKey(
    val endpoint: String,
    val modelId: String,
    val mode: RouteMode,
) {
    companion object {
        /**
         * Trimming whitespace and trailing slashes lets "host/v1/" and "host/v1" share one key.
         */
        fun of(baseUrl: String, modelId: String, mode: RouteMode) =
            RelayOptionsKey(baseUrl.trim().trimEnd('/'), modelId, mode)
    }
}
