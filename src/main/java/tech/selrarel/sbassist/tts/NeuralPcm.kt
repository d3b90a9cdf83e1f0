package tech.selrarel.sbassist.tts

/** Mono float PCM samples for one synthesized sentence. */
class NeuralPcm(val samples: FloatArray, val sampleRate: Int) {
    /**
     * A zero or negative rate is rejected, because the player builds its format from this rate.
     */
    init { require(sampleRate > 0) }

    /** Prevent assistant utterance audio from entering a crash report or debug log. */
    override fun toString(): String =
        "NeuralPcm(samples=<redacted:${samples.size}>, sampleRate=$sampleRate)"
}
