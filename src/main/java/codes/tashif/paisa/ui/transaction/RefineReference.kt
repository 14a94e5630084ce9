/*
 * Exposes AiAddViewModel.refine as a bound callable that takes one String.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

private class RefineReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "refine", "refine(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The text is forwarded unchanged to refine on the cast receiver.
     */
    override fun invoke(text: String) = (this.receiver as AiAddViewModel).refine(text)
}
