package tech.selrarel.sbassist

import android.service.voice.VoiceInteractionService
import tech.selrarel.sbassist.config.AppGraph

/**
 * Sb Assist's VoiceInteractionService registration. When the local STT engine
 * is selected, the local voice runtime is prepared as soon as the service is ready.
 */
class SbVoiceInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        val settings = AppGraph.get(applicationContext).settings.load()
        if (settings.voice.sttEngine == SttEngine.LOCAL) {
            // Only the local engine needs its runtime, and it is prepared asynchronously with the
            // configured model tier.
            LocalVoiceRuntime.prepareAsync(this, settings.voice.modelTier)
        }
    }

    override fun onShutdown() {
        // Release runs regardless of the engine, since settings may have changed after onReady.
        LocalVoiceRuntime.release()
        super.onShutdown()
    }
}
