/*
 * Adapts the Silero voice activity detector to the SpeechDetector interface for 16 kHz audio in
 * 512-sample frames; any exception while building it is caught by createSpeechDetector, which then
 * uses energy detection.
 */
package tech.selrarel.sbassist

import android.content.Context
import com.konovalov.vad.silero.Vad
import com.konovalov.vad.silero.VadSilero
import com.konovalov.vad.silero.config.FrameSize
import com.konovalov.vad.silero.config.Mode
import com.konovalov.vad.silero.config.SampleRate

internal class SileroSpeechDetector(context: Context) : SpeechDetector {
    /**
     * A 32 ms speech duration equals one 512-sample frame at 16 kHz (512 / 16000 s).
     */
    private val vad: VadSilero = Vad.builder()
        .setContext(context.applicationContext)
        .setSampleRate(SampleRate.SAMPLE_RATE_16K)
        .setFrameSize(FrameSize.FRAME_SIZE_512)
        .setMode(Mode.NORMAL)
        .setSpeechDurationMs(32)
        .setSilenceDurationMs(0)
        .build()

    /**
     * Callers must pass frames of the configured 512 samples.
     */
    override fun isSpeech(samples: ShortArray): Boolean = vad.isSpeech(samples)

    override fun close() = vad.close()
}
