package codes.tashif.paisa.ai.provider

/**
 * How RelayRoom is allowed to serve one call: via the caller's **subscription**,
 * via **API keys**, or **Auto** (no mode sent). The wire values are the `mode`
 * values sent to RelayRoom.
 */
enum class RouteMode(val wire: String, val label: String) {
    /** Send no mode. The default. */
    AUTO("auto", "Auto"),
    SUBSCRIPTION("sub", "Subscription"),
    API_KEY("api", "API key"),
    ;

    companion object {
        /** Stored preference → mode; anything unrecognized is [AUTO] (no mode sent). */
        fun fromWire(value: String?): RouteMode {
            val wire = value?.trim()?.lowercase()
            // Input is trimmed and lowercased, so " SUB " gives SUBSCRIPTION. Null, blank or
            // unknown values give AUTO.
            return entries.firstOrNull { it.wire == wire } ?: AUTO
        }
    }
}
