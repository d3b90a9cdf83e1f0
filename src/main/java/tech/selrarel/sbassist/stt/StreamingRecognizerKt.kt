@file:JvmName("StreamingRecognizerKt")

package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.RecordedAudio

/**
 * Returns the trailing [windowMs] of [audio], or the whole recording when it is
 * no longer than that. [PreviewAudio.coversFromStart] tells whether the window
 * starts at the beginning of the recording. The window's byte count is rounded
 * down to whole 16-bit samples.
 */
internal fun previewWindow(
    audio: RecordedAudio,
    windowMs: Long,
): PreviewAudio {
    require(windowMs > 0L) { "windowMs must be positive" }
    // Two bytes per sample; the mask clears the low bit. Example: 11025 Hz and 100 ms give 2205
    // bytes, kept as 2204.
    val maxBytes =
        (audio.sampleRate * 2L * windowMs / 1000L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt() and 1.inv()
    if (audio.pcm16le.size <= maxBytes) {
        return PreviewAudio(audio, coversFromStart = true)
    }
    val start = audio.pcm16le.size - maxBytes
    return PreviewAudio(
        RecordedAudio(audio.pcm16le.copyOfRange(start, audio.pcm16le.size), audio.sampleRate),
        coversFromStart = false,
    )
}
