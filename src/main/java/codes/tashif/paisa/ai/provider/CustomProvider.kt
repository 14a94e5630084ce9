/*
 * Wraps a user-entered provider id, name, API style and base URL, and converts it to an
 * AiProviderInfo flagged as custom.
 */
package codes.tashif.paisa.ai.provider

/** A user-added provider endpoint. */
data class CustomProvider(
    val id: String,
    val name: String,
    val style: ApiStyle,
    val baseUrl: String,
) {
    fun toInfo(): AiProviderInfo = AiProviderInfo(
        id = id, name = name, style = style, defaultBaseUrl = baseUrl,
        custom = true,
    )
}
