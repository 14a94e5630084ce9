package codes.tashif.paisa.ai.ladder

/**
 * A feature that may call a model.
 */
enum class AiService(
    val id: String,
    val label: String,
    val description: String,
    /** Whether the service needs a model that reads images. */
    val needsImage: Boolean,
) {
    /**
     * fromId matches these ids exactly, so changing one breaks lookups by the old value.
     */
    STATEMENT_IMPORT(
        id = "statement_import",
        label = "Statement import",
        description = "Text, CSV and PDF text",
        needsImage = false,
    ),
    STATEMENT_PHOTOS(
        id = "statement_photos",
        label = "Statement photos",
        description = "Photos of statements. Needs a model that reads images",
        needsImage = true,
    ),

    /** Capture from the add sheet: notes, receipts and bills. */
    QUICK_ADD(
        id = "quick_add",
        label = "Add with AI",
        description = "Notes, receipts and bills from the add sheet. " +
            "Photos need a model that reads images",
        needsImage = false,
    ),
    /**
     * The semicolon ends the entry list before the companion.
     */
    ;

    companion object {
        /**
         * Returns null for an unknown id. With duplicate ids, the first entry wins.
         */
        fun fromId(id: String): AiService? = entries.firstOrNull { it.id == id }
    }
}
