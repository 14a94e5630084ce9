package codes.tashif.paisa.ai

/** per provider/input failure */
data class QuickAddFailure(val origin: String, val message: String)
