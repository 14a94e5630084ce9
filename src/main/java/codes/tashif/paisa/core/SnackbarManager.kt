package codes.tashif.paisa.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * App-scoped transient-message bus.
 *
 * Any screen or the app layer posts via [show]; each event is delivered to a
 * single collector of [events], a [Channel]-backed flow buffering up to 16
 * messages.
 */
class SnackbarManager {
    /**
     * Once 16 unread events are buffered, further posts are dropped.
     */
    private val _events = Channel<SnackbarEvent>(capacity = 16)
    val events: Flow<SnackbarEvent> = _events.receiveAsFlow()

    /** Post a one-shot message. [onAction] is wired to the snackbar's action button. */
    fun show(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        // trySend never suspends, so show can be called outside coroutines. Its result is
        // discarded.
        _events.trySend(SnackbarEvent(message, actionLabel, onAction))
    }
}
