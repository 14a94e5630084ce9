/*
 * Exposes AiAddViewModel.removeRow as a bound callable that takes a row index.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/**
 * Arity 1 matches Function1<Int, Any?>, the single Int parameter of removeRow.
 */
private class RemoveRowReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "removeRow", "removeRow(I)V", 0), Function1<Int, Any?> {
    override fun invoke(index: Int) = (this.receiver as AiAddViewModel).removeRow(index)
}
