package codes.tashif.paisa.ai.ladder

/** The default ladder and the per-service ladders. */
data class LadderState(
    /** The catch-all, and what every service without an override of its own sees. */
    val default: List<Rung> = emptyList(),
    /** Services other than the catch-all. */
    val services: List<ServiceLadder> = emptyList(),
) {

    /** What [service] actually runs: its ladder's effective rungs when it has them, else [default]. */
    fun forService(service: AiService): List<Rung> =
        services.firstOrNull { it.service == service }?.effective ?: default
}
