/*
 * Exposes AiAddViewModel.setAllSelected as a bound callable that takes one Boolean.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

private class SetAllSelectedReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "setAllSelected", "setAllSelected(Z)V", 0), Function1<Boolean, Any?> {
    /**
     * The flag passes straight through, so the caller's true or false reaches setAllSelected as
     * given.
     */
    override fun invoke(selected: Boolean) = (this.receiver as AiAddViewModel).setAllSelected(selected)
}
