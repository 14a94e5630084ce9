/*
 * Exposes AiAddViewModel.removeVoice as a bound callable that takes no arguments.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

private class RemoveVoiceReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AiAddViewModel::class.java, "removeVoice", "removeVoice()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on each call, so it must be an AiAddViewModel.
     */
    override fun invoke() = (this.receiver as AiAddViewModel).removeVoice()
}
