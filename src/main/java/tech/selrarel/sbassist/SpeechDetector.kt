package tech.selrarel.sbassist

import android.content.Context

/**
 * Classifies one PCM frame as speech or non-speech.
 */
internal interface SpeechDetector : AutoCloseable {
    /**
     * Does nothing by default, so detectors with nothing to free need not override it.
     */
    override fun close() {}

    fun isSpeech(samples: ShortArray): Boolean
}

/**
 * Prefers the Silero detector and falls back to energy detection if it
 * cannot be created.
 */
internal fun createSpeechDetector(context: Context): SpeechDetector =
    runCatching { SileroSpeechDetector(context) }
        .getOrElse { EnergySpeechDetector() }
