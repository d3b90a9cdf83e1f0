package tech.selrarel.sbassist

import android.content.Intent
import android.speech.RecognitionService

/**
 * Minimal RecognitionService. Every start request is rejected with
 * ERROR_CLIENT; audio is never captured or processed.
 */
class SbRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        // runCatching swallows any exception from the callback, so a failed error report cannot
        // crash the service.
        runCatching { listener?.error(android.speech.SpeechRecognizer.ERROR_CLIENT) }
    }

    override fun onCancel(listener: Callback?) {
        // Nothing to cancel — no audio is ever handled.
    }

    override fun onStopListening(listener: Callback?) {
        // Nothing to stop — no audio is ever handled.
    }
}
