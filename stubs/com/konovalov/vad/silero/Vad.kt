// Stand-in for the outside library com.konovalov.vad.silero (android-vad), which no registry here
// serves. Not its code: written from the project's calls (SileroSpeechDetector) with only the
// members the project uses.
package com.konovalov.vad.silero

import android.content.Context
import com.konovalov.vad.silero.config.FrameSize
import com.konovalov.vad.silero.config.Mode
import com.konovalov.vad.silero.config.SampleRate

/** Builder for [VadSilero]. */
class Vad private constructor() {
    private var context: Context? = null
    private var sampleRate = SampleRate.SAMPLE_RATE_16K
    private var frameSize = FrameSize.FRAME_SIZE_512
    private var mode = Mode.NORMAL
    private var speechDurationMs = 0
    private var silenceDurationMs = 0

    fun setContext(context: Context): Vad = apply { this.context = context }

    fun setSampleRate(sampleRate: SampleRate): Vad = apply { this.sampleRate = sampleRate }

    fun setFrameSize(frameSize: FrameSize): Vad = apply { this.frameSize = frameSize }

    fun setMode(mode: Mode): Vad = apply { this.mode = mode }

    fun setSpeechDurationMs(speechDurationMs: Int): Vad = apply { this.speechDurationMs = speechDurationMs }

    fun setSilenceDurationMs(silenceDurationMs: Int): Vad = apply { this.silenceDurationMs = silenceDurationMs }

    fun build(): VadSilero {
        requireNotNull(context) { "context is required" }
        return VadSilero(sampleRate, frameSize, mode, speechDurationMs, silenceDurationMs)
    }

    companion object {
        @JvmStatic
        fun builder(): Vad = Vad()
    }
}
