package codes.tashif.paisa.ai.json

/** Sentinel for a JSON null; prints as `null`. */
internal object JsonNullValue {
    /**
     * Gives the null sentinel JSON's own spelling when it is turned into text.
     */
    override fun toString(): String = "null"
}
