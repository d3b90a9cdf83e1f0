package tech.selrarel.sbassist

import kotlin.math.sqrt

/**
 * Fallback detector used when Silero cannot be created: a frame is speech when its RMS level,
 * scaled to 0..1, reaches SPEECH_RMS (about -40 dBFS).
 */
internal class EnergySpeechDetector : SpeechDetector {
    override fun isSpeech(samples: ShortArray): Boolean {
        if (samples.isEmpty()) return false
        var sumSq = 0.0
        for (sample in samples) {
            val s = sample.toDouble()
            sumSq += s * s
        }
        return sqrt(sumSq / samples.size) / 32768.0 >= SPEECH_RMS
    }

    private companion object {
        const val SPEECH_RMS = 0.01
    }
}
