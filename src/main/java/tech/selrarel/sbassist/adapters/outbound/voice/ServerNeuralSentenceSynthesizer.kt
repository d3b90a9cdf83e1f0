package tech.selrarel.sbassist.adapters.outbound.voice

import tech.selrarel.sbassist.tts.NeuralPcm
import tech.selrarel.sbassist.tts.NeuralSentenceSynthesizer

/**
 * Synthesizes each sentence with one request to the server speech source and
 * returns it as PCM samples.
 */
internal class ServerNeuralSentenceSynthesizer(
    private val source: ServerSpeechAudioSource
) : NeuralSentenceSynthesizer {
    override fun synthesize(
        text: String,
        speed: Float,
        keepGoing: () -> Boolean
    ): NeuralPcm? {
        // Returns null without sending a request when cancelled or when the text is over 4,000
        // characters.
        if (!keepGoing() || text.length > MAX_SERVER_SENTENCE_CHARS) return null
        val recorded = source.synthesize(text, speed)
        val samples = try {
            recorded.toFloatSamples()
        } finally {
            // The raw PCM is zeroed whether or not conversion succeeds.
            recorded.pcm16le.fill(0)
        }
        // Cancellation during the request discards the result and zeroes its samples.
        if (!keepGoing()) {
            samples.fill(0f)
            return null
        }
        return NeuralPcm(samples = samples, sampleRate = recorded.sampleRate)
    }

    /**
     * Nothing to stop here: cancellation is only observed through keepGoing.
     */
    override fun cancel() = Unit

    override fun close() = Unit

    private companion object {
        /** Longer sentences are skipped instead of being sent to the server. */
        const val MAX_SERVER_SENTENCE_CHARS = 4_000
    }
}
