package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.store.AiConfig

/** Reading and editing the rung list a service sees, inheritance included. */
object LadderConfig {

    /** The rungs a service tries: its own override when it has one, else the default ladder. */
    fun rungs(config: AiConfig, service: AiService?): List<Rung> =
        service?.let(config.serviceLadders::get) ?: config.defaultLadder

    /**
     * Applies [change] to the rungs [service] sees and stores the result: as
     * the default ladder when [service] is null, otherwise as the service's
     * override, which an empty list removes.
     */
    fun edit(config: AiConfig, service: AiService?, change: (List<Rung>) -> List<Rung>): AiConfig {
        // Inherited rungs count as current, so a service without an override edits a copy of the
        // default ladder.
        val current = rungs(config, service)
        val next = change(current)
        // An unchanged list hands back the same config.
        if (next == current) return config
        // Editing the default also changes every service that has no override.
        return if (service == null) config.copy(defaultLadder = next)
        else if (next.isEmpty()) {
            // This drops the override so the service falls back to the default.
            config.copy(serviceLadders = config.serviceLadders - service)
        } else {
            config.copy(serviceLadders = config.serviceLadders + (service to next))
        }
    }
}
