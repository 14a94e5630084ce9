/*
 * Exposes AiAddViewModel.backToNote as a bound callable that takes no arguments.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/**
 * Arity 0 matches Function0, and the receiver must be an AiAddViewModel.
 */
private class BackToNoteReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AiAddViewModel::class.java, "backToNote", "backToNote()V", 0), Function0<Any?> {
    override fun invoke() = (this.receiver as AiAddViewModel).backToNote()
}
