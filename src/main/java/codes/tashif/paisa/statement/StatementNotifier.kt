package codes.tashif.paisa.statement

/** Tells the user a statement import finished, for when they left the screen while it ran. */
interface StatementNotifier {
    /** The statement was read: [count] transactions wait for review. */
    fun notifyReady(count: Int)

    /** Reading the statement failed with [message]. */
    fun notifyFailed(message: String)
}
