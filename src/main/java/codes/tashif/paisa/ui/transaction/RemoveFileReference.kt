/*
 * Adapts the view model's removeFile into a callable that takes one Int.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/** Bound method reference to [AiAddViewModel.removeFile]. */
private class RemoveFileReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "removeFile", "removeFile(I)V", 0), Function1<Int, Any?> {
    /**
     * The index passes through unchanged, and the receiver must be an AiAddViewModel.
     */
    override fun invoke(index: Int) = (this.receiver as AiAddViewModel).removeFile(index)
}
