/*
 * Exposes AiAddViewModel.updateRow as a bound callable that takes one AiDraftRow.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.quickadd.AiDraftRow

/**
 * Arity 1 and the signature string both match the single AiDraftRow parameter of updateRow.
 */
private class UpdateRowReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "updateRow", "updateRow(Lcodes/tashif/paisa/ui/quickadd/AiDraftRow;)V", 0), Function1<AiDraftRow, Any?> {
    override fun invoke(row: AiDraftRow) = (this.receiver as AiAddViewModel).updateRow(row)
}
