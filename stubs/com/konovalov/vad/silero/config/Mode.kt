// Stand-in for the outside library com.konovalov.vad.silero (android-vad), which no registry here
// serves. Not its code: written from the project's calls (SileroSpeechDetector) with only the
// members the project uses.
package com.konovalov.vad.silero.config

/** Detection strictness; here it sets the frame RMS level (0..1) that counts as speech. */
enum class Mode(val speechRms: Double) {
    NORMAL(0.01),
}
