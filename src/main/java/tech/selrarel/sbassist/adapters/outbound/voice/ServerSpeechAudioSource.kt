/*
 * Turns text and a speed into complete synthesized audio in one call.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

import tech.selrarel.sbassist.RecordedAudio

internal fun interface ServerSpeechAudioSource {
    /** Returns complete synthesized audio. */
    fun synthesize(text: String, speed: Float): RecordedAudio
}
