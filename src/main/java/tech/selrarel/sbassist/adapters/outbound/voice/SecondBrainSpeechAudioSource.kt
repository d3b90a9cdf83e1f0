/*
 * Gets speech from the server: loads the stored session, posts the text with a fixed voice and
 * clamped speed, decodes the returned WAV at a fixed rate, and zeroes the raw bytes.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

import org.json.JSONObject
import tech.selrarel.sbassist.RecordedAudio
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.auth.SecureTokenStore

internal class SecondBrainSpeechAudioSource(
    private val tokenStore: SecureTokenStore
) : ServerSpeechAudioSource {
    override fun synthesize(text: String, speed: Float): RecordedAudio {
        // Without a stored session this throws IllegalStateException.
        val session = tokenStore.load()
            ?: error("mobile session unavailable")
        val body = JSONObject()
            .put("text", text)
            .put("voice", "F1")
            .put("speed", speed.coerceIn(0.7f, 1.4f))
        val wav = SecondBrainApi(session).postWav("/api/speech", body)
        try {
            return RecordedAudio.fromWav(wav, SUPERTONIC_SAMPLE_RATE)
        } finally {
            // This also runs when decoding throws.
            wav.fill(0)
        }
    }

    private companion object {
        const val SUPERTONIC_SAMPLE_RATE = 44_100
    }
}
