// Stand-in for the outside library com.konovalov.vad.silero (android-vad), which no registry here
// serves. Not its code: written from the project's calls (SileroSpeechDetector) with only the
// members the project uses.
package com.konovalov.vad.silero

import com.konovalov.vad.silero.config.FrameSize
import com.konovalov.vad.silero.config.Mode
import com.konovalov.vad.silero.config.SampleRate
import java.io.Closeable
import kotlin.math.sqrt

/**
 * Decides speech from each frame's energy: a frame whose RMS level reaches the mode's level is a
 * speech frame. The result turns true once speech frames have lasted speechDurationMs and turns
 * false again once silent frames have lasted longer than silenceDurationMs.
 */
class VadSilero internal constructor(
    sampleRate: SampleRate,
    frameSize: FrameSize,
    private val mode: Mode,
    speechDurationMs: Int,
    silenceDurationMs: Int,
) : Closeable {
    private val frameMs = frameSize.value * 1000 / sampleRate.value
    private val speechFrames = maxOf(1, speechDurationMs / frameMs)
    private val silenceFrames = silenceDurationMs / frameMs
    private var speechRun = 0
    private var silenceRun = 0
    private var speaking = false
    private var closed = false

    fun isSpeech(audioData: ShortArray): Boolean {
        check(!closed) { "VAD is closed" }
        if (audioData.isEmpty()) return speaking
        var sumSq = 0.0
        for (sample in audioData) {
            val s = sample.toDouble()
            sumSq += s * s
        }
        val loud = sqrt(sumSq / audioData.size) / 32768.0 >= mode.speechRms
        if (loud) {
            speechRun += 1
            silenceRun = 0
            if (speechRun >= speechFrames) speaking = true
        } else {
            silenceRun += 1
            speechRun = 0
            if (silenceRun > silenceFrames) speaking = false
        }
        return speaking
    }

    override fun close() {
        closed = true
    }
}
