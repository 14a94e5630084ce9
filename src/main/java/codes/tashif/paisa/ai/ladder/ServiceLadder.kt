package codes.tashif.paisa.ai.ladder

/**
 * One [AiService]'s complete try-order: a provider + model pair per rung,
 * falling back to the next rung on failure.
 *
 * @param own the service's own ladder when it has one; `null` means
 *   "this service defers to the global ladder".
 * @param effective the try-order actually used for this service.
 */
data class ServiceLadder(
  val service: AiService,
  val own: List<Rung>?,
  val effective: List<Rung>,
) {
  /** `true` when the service has no ladder of its own. */
  val usesDefault: Boolean get() = own == null
}
