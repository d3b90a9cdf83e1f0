// Stand-in for the outside library com.konovalov.vad.silero (android-vad), which no registry here
// serves. Not its code: written from the project's calls (SileroSpeechDetector) with only the
// members the project uses.
package com.konovalov.vad.silero.config

enum class FrameSize(val value: Int) {
    FRAME_SIZE_512(512),
}
