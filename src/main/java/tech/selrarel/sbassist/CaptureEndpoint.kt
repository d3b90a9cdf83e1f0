package tech.selrarel.sbassist

/**
 * Counts captured time frame by frame and decides when an utterance is finished: after speech,
 * endpointMs of silence ends it. A capture that never hears speech ends after NO_SPEECH_MS, and
 * any capture ends at MAX_CAPTURE_MS.
 */
internal class CaptureEndpoint(private val endpointMs: Int) {
    var totalMs = 0L
        private set
    var speechMs = 0L
        private set
    var speechStarted = false
        private set
    private var silenceMs = 0L

    fun accept(isSpeech: Boolean, frameMs: Int): EndpointState {
        totalMs += frameMs
        if (isSpeech) {
            speechStarted = true
            speechMs += frameMs
            silenceMs = 0L
        } else if (speechStarted) {
            silenceMs += frameMs
        }
        return when {
            speechStarted && silenceMs >= endpointMs -> EndpointState.ENDPOINT
            !speechStarted && totalMs >= NO_SPEECH_MS -> EndpointState.NO_SPEECH
            totalMs >= MAX_CAPTURE_MS -> EndpointState.MAX_LENGTH
            else -> EndpointState.CONTINUE
        }
    }

    private companion object {
        const val NO_SPEECH_MS = 8_000L
        const val MAX_CAPTURE_MS = 120_000L
    }
}
