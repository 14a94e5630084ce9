/*
 * Exposes AiAddViewModel.setVoice as a bound callable that takes one VoiceClip.
 */
package codes.tashif.paisa.ui.transaction

import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.quickadd.VoiceClip

private class SetVoiceReference(
    viewModel: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AiAddViewModel::class.java, "setVoice", "setVoice(Lcodes/tashif/paisa/ui/quickadd/VoiceClip;)V", 0), Function1<VoiceClip, Any?> {
    /**
     * The clip is handed over unchanged, and the receiver must be an AiAddViewModel.
     */
    override fun invoke(clip: VoiceClip) = (this.receiver as AiAddViewModel).setVoice(clip)
}
