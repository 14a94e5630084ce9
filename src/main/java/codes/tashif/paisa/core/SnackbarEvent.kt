package codes.tashif.paisa.core

/** A one-shot snackbar message with an optional action. */
data class SnackbarEvent(
    val message: String,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
