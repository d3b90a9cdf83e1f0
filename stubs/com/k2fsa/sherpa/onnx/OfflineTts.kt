// Stand-in for the outside library com.k2fsa.sherpa.onnx (sherpa-onnx TTS), which no registry here
// serves. Not its code: written from the project's calls (tts/SherpaNeuralSynthesizer) with only the
// members the project uses.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/**
 * Offline text-to-speech engine. This stand-in needs the configured model and tokens files and
 * the data directory to exist, and makes PCM whose length follows the text: each character takes
 * CHAR_SECONDS (divided by speed) of a quiet tone, whitespace the same time of silence, and each
 * sentence end adds silenceScale seconds of silence. Samples are handed to the callback in chunks;
 * a callback result of 0 stops generation, and what exists so far is returned.
 */
class OfflineTts(private val config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        require(File(vits.model).isFile) { "model file missing" }
        require(File(vits.tokens).isFile) { "tokens file missing" }
        require(File(vits.dataDir).isDirectory) { "data directory missing" }
    }

    fun generateWithConfigAndCallback(
        text: String,
        config: GenerationConfig,
        callback: (samples: FloatArray) -> Int,
    ): GeneratedAudio {
        val speed = if (config.speed > 0f) config.speed else 1f
        val charSamples = (SAMPLE_RATE * CHAR_SECONDS * this.config.model.vits.lengthScale / speed).toInt()
        val pauseSamples = (SAMPLE_RATE * config.silenceScale).toInt()
        val spoken = text.trim()
        val total = spoken.sumOf { char -> if (char in ".!?") charSamples + pauseSamples else charSamples }
        val samples = FloatArray(total)
        var offset = 0
        var phase = 0.0
        for (char in spoken) {
            if (!char.isWhitespace()) {
                val step = 2.0 * PI * (TONE_HZ + (char.code % 12) * 20) / SAMPLE_RATE
                for (index in offset until offset + charSamples) {
                    phase += step
                    samples[index] = (AMPLITUDE * sin(phase)).toFloat()
                }
            }
            offset += if (char in ".!?") charSamples + pauseSamples else charSamples
        }
        var sent = 0
        while (sent < total) {
            val end = minOf(total, sent + CHUNK_SAMPLES)
            val keepGoing = callback(samples.copyOfRange(sent, end))
            sent = end
            if (keepGoing == 0) return GeneratedAudio(samples.copyOf(sent), SAMPLE_RATE)
        }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun release() = Unit

    private companion object {
        const val SAMPLE_RATE = 22050
        const val CHAR_SECONDS = 0.07f
        const val CHUNK_SAMPLES = 4096
        const val TONE_HZ = 180.0
        const val AMPLITUDE = 0.1
    }
}
