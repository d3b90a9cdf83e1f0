/*
 * Drives a sherpa-onnx offline VITS engine, built once from a voice's files, to turn text into PCM
 * samples. A shared counter lets cancel abandon work in progress: each call records the counter at
 * its start and returns null if the counter has moved or keepGoing turns false. Close cancels and
 * then releases the native engine.
 */
package tech.selrarel.sbassist.tts

import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.util.concurrent.atomic.AtomicLong

internal class SherpaNeuralSynthesizer(voice: ReadyNeuralVoice) : NeuralSentenceSynthesizer {

    private val tts: OfflineTts = OfflineTts(
        config = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = voice.model.absolutePath,
                    tokens = voice.tokens.absolutePath,
                    dataDir = voice.dataDir.absolutePath,
                    noiseScale = 0.667f,
                    noiseScaleW = 0.8f,
                    lengthScale = 1.0f,
                ),
                numThreads = 2,
                debug = false,
                provider = "cpu",
            ),
            maxNumSentences = 1,
            silenceScale = 0.2f,
        ),
    )

    private val cancellation = AtomicLong(0L)

    override fun synthesize(
        text: String,
        speed: Float,
        keepGoing: () -> Boolean,
    ): NeuralPcm? {
        // Reading this before the first keepGoing check means a cancel at any later point discards
        // the result.
        val generation = cancellation.get()
        if (!keepGoing()) return null
        // The callback returns 0 to ask the engine to stop early, and 1 to continue. Speed is
        // clamped, so 2.0 runs at 1.25 and 0.5 at 0.75.
        val audio = tts.generateWithConfigAndCallback(
            text = text,
            config = GenerationConfig(
                speed = speed.coerceIn(0.75f, 1.25f),
                silenceScale = 0.2f,
                sid = 0,
            ),
            callback = { samples ->
                if (keepGoing() && cancellation.get() == generation) 1 else 0
            },
        )
        // Checking again here means a cancel, or keepGoing turning false, after the last callback
        // still yields null.
        return if (keepGoing() && cancellation.get() == generation) {
            NeuralPcm(audio.samples, audio.sampleRate)
        } else {
            null
        }
    }

    override fun cancel() {
        cancellation.incrementAndGet()
    }

    override fun close() {
        cancel()
        tts.release()
    }
}
