/*
 * Adapts setNote into a callable that takes one String and holds the view model as its bound
 * receiver.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/** Bound method reference to [AiAddViewModel.setNote]. */
private class SetNoteReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "setNote", "setNote(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The note text is forwarded unchanged after the receiver is cast.
     */
    override fun invoke(note: String) = (this.receiver as AiAddViewModel).setNote(note)
}
