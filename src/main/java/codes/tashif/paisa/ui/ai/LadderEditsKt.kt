/*
 * Helpers for the ladder editor: adding a rung through the repository, refreshing model options
 * after relayroom rungs, and listing targets where null means the default ladder.
 */
@file:JvmName("LadderEditsKt")

package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.Rung

internal suspend fun AiRepository.addRungWithOptions(service: AiService?, rung: Rung) {
    addRung(service, rung)
    // Relay rungs also refresh the options of the chosen model.
    if (rung.providerId == "relayroom") {
        refreshRelayModelOptions(rung.modelId, rung.routeMode)
    }
}

/**
 * Null comes first, so the default ladder is listed before every service.
 */
internal fun ladderTargets(): List<AiService?> = listOf(null) + AiService.entries

internal fun ladderTitle(service: AiService?): String = service?.label ?: "Default ladder"
