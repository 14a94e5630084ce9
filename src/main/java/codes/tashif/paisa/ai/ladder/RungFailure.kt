package codes.tashif.paisa.ai.ladder

/** One failed rung on a ladder's trail. */
data class RungFailure(
  /** The rung's label. */
  val label: String,
  /** A short prose reason for the failure. */
  val reason: String,
  /** `true` when this rung was skipped rather than tried and failed. */
  val skipped: Boolean,
)
