/*
 * Exposes AiAddViewModel.cancel as a bound callable that takes no arguments.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

private class CancelReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AiAddViewModel::class.java, "cancel", "cancel()V", 0), Function0<Any?> {
    /**
     * The stored receiver is cast on each call, so any other type throws ClassCastException.
     */
    override fun invoke() = (this.receiver as AiAddViewModel).cancel()
}
