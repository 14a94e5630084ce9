/*
 * Exposes AiAddViewModel.onExternalActivityLaunched as a bound callable that takes no arguments.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/**
 * The name and signature describe the bound method, and arity 0 matches Function0.
 */
private class ExternalActivityLaunchedReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AiAddViewModel::class.java, "onExternalActivityLaunched", "onExternalActivityLaunched()V", 0), Function0<Any?> {
    override fun invoke() = (this.receiver as AiAddViewModel).onExternalActivityLaunched()
}
