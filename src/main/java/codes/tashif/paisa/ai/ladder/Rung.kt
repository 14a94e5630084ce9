package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * One rung on a [ServiceLadder]: a (provider, model) pair to try, in order.
 *
 * @param thinking `null` = the engine picks its own default thinking level.
 * @param routeMode reasoning-request shape for this rung.
 */
data class Rung(
  val providerId: String,
  val modelId: String,
  val thinking: ThinkingLevel? = null,
  val routeMode: RouteMode = RouteMode.AUTO,
)
